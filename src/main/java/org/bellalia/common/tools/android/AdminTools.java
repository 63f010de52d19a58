/*
 * Shows or hides the system navigation bar by running root shell commands on a dedicated looper
 * thread. Init must run first: it starts the thread whose Handler receives the requests.
 * HideSystemBar posts message 1 (hide) or 2 (show), and the handler calls _HideSystemBar, which
 * logs and swallows any failure. Hiding also reads the current wallpaper before the shell call and
 * writes its bitmap back afterwards on a separate daemon thread.
 */
package org.bellalia.common.tools.android;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AdminTools {
	
	static Logger log = LoggerFactory.getLogger(AdminTools.class);
	
	/**
	 * Shared by every HideSystemBar call; it is null until Init runs.
	 */
	static LooperThread looperThread;
	
	public static void Init(Context applicationContext) {
		looperThread = new LooperThread(applicationContext);
		looperThread.setDaemon(true);
		looperThread.setName("locker looper");
		looperThread.start();
	}
	
	public static void HideSystemBar(final Context context,
			boolean hide) {
		// Codes 1 and 2 are the only values the handler in LooperThread acts on.
		int message = hide ? 1 : 2;
		looperThread.mHandler.sendEmptyMessage(message);
	}
	
	static void _HideSystemBar(final Context context,
			boolean hide) throws RemoteException, IOException, InterruptedException, TimeoutException {
		// The transaction number passed to "service call activity" is chosen by platform level:
		// "42" from ICE_CREAM_SANDWICH on, "79" before it.
		String opNum = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? "42" :"79";
		if (hide) {
			
			
			// The wallpaper is captured before the system UI call so it can be reapplied once the
			// call has run.
			final Drawable wp = WallpaperManager.getInstance(context).getDrawable();			
			//disable navigation bar
			String de = "service call activity " + opNum + " s16 com.android.systemui";
			ProcessTools.runAsRootSync(de,"");
			
			// setBitmap runs on its own daemon thread, so this method returns without waiting for
			// it. A wallpaper that is not a BitmapDrawable makes the cast throw, and that is
			// logged inside the thread.
			if (wp != null) {
			Thread t = new Thread(new Runnable() {
				

				@Override
				public void run() {
					try {
						WallpaperManager.getInstance(context)
								.setBitmap(((BitmapDrawable)wp).getBitmap());
					} catch (Exception e) {
						log.error("", e);
					}
				}
			
			});
			t.setDaemon(true);
			t.start();
			}
			
		} else {
			//enable navigation bar
			String en = "am startservice -n com.android.systemui/.SystemUIService";
			ProcessTools.runAsRootSync(en,"");
		}
	}

	public static class LooperThread extends Thread {
	    public Handler mHandler;
	    private final Context context;
	    public LooperThread(Context applicationContext) {
			context = applicationContext;
		}
	    public void run() {
	        // prepare must come before the Handler is created so the Handler binds to this
	        // thread's Looper. loop then blocks, dispatching messages until the Looper quits.
	        Looper.prepare();

	        mHandler = new Handler() {
	            public void handleMessage(Message msg) {
	                // process incoming messages here
	            	if (msg.what == 1 ){
	            		try {
	        				_HideSystemBar(context, true);
	        			} catch (Exception e) {
	        				log.error("", e);
	        			}
	            	}
	            	if (msg.what == 2 ){
	            		try {
	        				_HideSystemBar(context, false);
	        			} catch (Exception e) {
	        				log.error("", e);
	        			}
	            	}
	            	
	            }
	        };

	        Looper.loop();
	    }
	}
	
}
