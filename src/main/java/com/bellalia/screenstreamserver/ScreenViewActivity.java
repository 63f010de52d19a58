/*
 * Full-screen activity that shows the streamed screen and sends touches back to the host. onCreate
 * reads the ip, port, rotate and CAN_BACK extras, installs an MjpegView and fixes the orientation
 * from rotate. On a fresh start it launches the stream and touch client from a daemon thread,
 * keeping their startup off the UI thread. The static onStop observable is the shared shutdown
 * path: releasing the back key fires it, and its observer stops both singletons and finishes the
 * activity on the UI thread. When back is not allowed, back presses and touches are swallowed.
 */
package com.bellalia.screenstreamserver;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.UscObservable;

public class ScreenViewActivity extends Activity {
	
	static Logger log = LoggerFactory.getLogger(ScreenViewActivity.class);
	private MjpegView mv;
	private String ip;
	private boolean canBack;
	/**
	 * Static, so observers added by every created instance stay registered on it.
	 */
	public static UscObservable onStop = new UscObservable();

	public ScreenViewActivity() {
		canBack = false;
	}

	@Override
	public void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		// Zero marks the touch client's screen size as unknown; onTouchEvent fills it in on the
		// first touch.
		TouchClient.get().width = 0;
		getIntent();
		if (getIntent() != null && getIntent().getExtras() != null) {

			// A missing CAN_BACK counts as "true", and only a case-insensitive "false" blocks
			// input. With no extras at all, canBack keeps the false set in the constructor.
			if (getIntent().getExtras().getString("CAN_BACK", "true").equalsIgnoreCase("false")) {
				canBack = false;
			} else {
				canBack = true;
			}
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		mv = new MjpegView(this);
		setContentView(mv);

		ip = getIntent().getExtras().getString("ip");
		final String port = getIntent().getExtras().getString("port");
		
		// rotate must be a decimal integer string: for example "90" selects portrait and "180"
		// selects landscape.
		final int rotateInt = Integer.parseInt(getIntent().getExtras().getString("rotate"));

		if( rotateInt == 0 || rotateInt  == 180 || rotateInt == 360 ) {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Skipped when the activity is restored from saved state, so a recreated activity does not
		// start the daemons a second time.
		if (icicle == null) {
			Thread t = new Thread(new Runnable() {

				public void run() {
					startDaemons(ip, port, rotateInt);
				
				}
			});
			t.setDaemon(true);
			t.start();
		}
		
		
		onStop.addObserver(new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				try{
				runOnUiThread(new Runnable()
	            {
	                public void run()
	                {
	                	MjpegInputStream.get().stop();
	                	TouchClient.get().stop();
	                	ScreenViewActivity.this.finish();
	                }
	            });
				}catch( Exception e ){
					log.error("", e);
				}
			}
		});
		
		
		log.debug(">>on create done");
	}



	/**
	 * Sets up and starts the MjpegInputStream singleton, then starts TouchClient against the same
	 * host; port must parse as an int.
	 */
	private void startDaemons(String ip, String port, int rotate) {
	MjpegInputStream.get().SetConnectInfo(getApplicationContext(), ip, Integer.parseInt(port) , rotate);
	MjpegInputStream.get().start();
	TouchClient.get().start(this,ip);
	}




	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed on both down and up when canBack is false, so it never reaches the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && !canBack) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (!canBack) {
				return true;
			} else {
				try{
					// Releasing back runs the onStop observers instead of the default finish,
					// which stops streaming and touch input before the activity finishes.
					onStop.notifyObservers();
					return true;
				}catch( Exception e ){
					log.error("", e);
				}
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return false;
	}
	/**
	 * Maps down, move and up to action codes 1, 2 and 3, and sends any other action as 0. The
	 * display size is read only while width is still zero, so it is ready for the touch client's
	 * header.
	 */
	public boolean onTouchEvent(android.view.MotionEvent event) {
		if (!canBack) {
			return true;
		}
		byte action = 0;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			action = 1;
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {
			action = 2;
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			action = 3;
		}
		
		if( TouchClient.get().width == 0 ){
			
			Display display = getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			TouchClient.get().width = size.x;
			TouchClient.get().height = size.y;
		}
		
		
		// The coordinates are view-relative floats, which write truncates to ints.
		TouchClient.get().write(action,  event.getX(), event.getY());
		return true;
	};


}
