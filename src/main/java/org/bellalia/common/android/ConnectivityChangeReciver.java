/*
 * On each connectivity change while a network is available, asks the controller behind the static
 * helper to check for a live update. Until a ClassControllerHelper has been built and has stored
 * itself here, broadcasts do nothing.
 */
package org.bellalia.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.tools.android.NetworkTools;

public class ConnectivityChangeReciver extends BroadcastReceiver {
	/**
	 * Set by the ClassControllerHelper constructor, and the latest helper built replaces any
	 * earlier one.
	 */
	public static ClassControllerHelper classControllerHelper;
	static Logger log = LoggerFactory.getLogger(ConnectivityChangeReciver.class);
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
				if (classControllerHelper != null) {
					boolean isNetworkAvailable = NetworkTools.isNetworkAvailable(context);
					if (isNetworkAvailable) {
						((ClassControlerBase)classControllerHelper.getClassControlerBase()).checkLiveUpdate();
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a failing update check, is only logged, so the broadcast
			// never crashes the receiver.
			log.error("",e);
		}
	}

}
