/*
 * WebView subclass whose back key steps back through the page history. On resume it registers
 * itself as the view ThumbnailsEngine captures. Its four constructors pass their arguments
 * straight to WebView.
 */
package org.bellalia.student.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.webkit.WebView;

import org.bellalia.student.ThumbnailsEngine;

public class UscWebView extends WebView {

	public UscWebView(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	
	}

	public UscWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	
	}
	
	long lastbmpTime = 0;
	public static Bitmap webViewBmp;

	public UscWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	
	}

	public UscWebView(Context context) {
		super(context);
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if (keyCode == KeyEvent.KEYCODE_BACK) {
		    // Back is consumed even when there is no history to go back to, so the key never
		    // reaches the hosting activity from this view.
		    goBack();
		    
		    return true;
		}
	    return super.onKeyDown(keyCode, event);
	}
     
    @Override
    public void onResume(){
      super.onResume();
      
      // captureView is a single field, so each view that resumes replaces the one stored before.
      ThumbnailsEngine.get().captureView = this;
    }

}
