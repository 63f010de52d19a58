/*
 * Shows an MJPEG stream from a host and port given in the launching intent, in a full-screen view
 * handed to the shared viewer controls. The orientation is locked from rotateInt, and the stream
 * reader is started only on a fresh create.
 */
package com.bellalia.uscmedia;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.bellalia.screenstreamserver.MjpegInputStream;
import com.bellalia.screenstreamserver.MjpegView;

public class MJPEGPlayer extends ViewerActivity {
	static Logger log = LoggerFactory.getLogger(MJPEGPlayer.class);
	private MjpegView mv;
	private String port = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mv = new MjpegView(this);
		setContentView(mv);

		initControl(mv);

		ip = getIntent().getExtras().getString("host");
		port = getIntent().getExtras().getString("port");

		// rotateInt values of 0, 180 or 360 lock landscape, and any other value, such as 90, locks
		// portrait.
		if(rotateInt ==0 || rotateInt ==180|| rotateInt ==360) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}


		// A recreated activity does not start the daemons a second time.
		if(savedInstanceState!=null) return;

		asyncStartDaemons();
	}



	@Override
	public void startDaemons(String host) {

		// port must parse as an integer or a NumberFormatException is thrown, and the stream
		// reader is started before the base daemons.
		MjpegInputStream.get().SetConnectInfo(getApplicationContext(), host, Integer.parseInt(port), rotateInt);
		MjpegInputStream.get().start();
		super.startDaemons(host);
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
