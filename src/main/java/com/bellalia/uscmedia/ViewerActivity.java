package com.bellalia.uscmedia;

import android.app.Activity;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;

import com.bellalia.screenstreamserver.TouchClient;

/**
 * Base of the players that show a stream from ip: the rotation ("rotate"), whether the user may
 * leave ("CAN_BACK") and whether touches go back to the streaming device ("control", over
 * TouchClient).
 */
public class ViewerActivity extends Activity {
	protected String ip;
	protected int rotateInt;
	protected boolean canBack = true;
	protected boolean control;
	protected View controlView;

	/** Takes the view the user touches and the intent's rotate and control extras. */
	protected void initControl(View view) {
		controlView = view;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			rotateInt = Integer.parseInt(extras.getString("rotate", "0"));
			control = Boolean.parseBoolean(extras.getString("control", "false"));
		}
	}

	protected void asyncStartDaemons() {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				startDaemons(ip);
			}
		});
		thread.setDaemon(true);
		thread.setName("viewer daemons");
		thread.start();
	}

	public void startDaemons(String host) {
		if (control) {
			TouchClient.get().start(this, host);
		}
	}

	/** The size of what the user touches, which the touches' coordinates are relative to. */
	public Point getSurfaceSize() {
		return new Point(controlView.getWidth(), controlView.getHeight());
	}
}
