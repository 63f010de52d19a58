/*
 * Android side of the Activator. It supplies the device MAC and Wi-Fi status through NetworkTools,
 * using the Context given to setContext, and it watches Wi-Fi state broadcasts. listenToChanges
 * registers a receiver. Each time Wi-Fi turns on, that receiver starts a thread that waits for a
 * connected network and then calls checkIsActivated. If the check fails, onDeactivate observers
 * are notified; if it passes, the receiver is unregistered and checking stops. setContext must be
 * called before getMac, canGetASID or listenToChanges, since each of them reads the context field.
 */
package org.bellalia.common.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.Activator;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.tools.android.NetworkTools;

public  class ActivatorImpl extends Activator {
	
	static Logger log = LoggerFactory.getLogger(ActivatorImpl.class);

	Context context;
	ClassControlerBase classControlerBase;
	
	public ClassControlerBase getClassControlerBase() {
		return classControlerBase;
	}
	public void setClassControlerBase(ClassControlerBase classControlerBase) {
		this.classControlerBase = classControlerBase;
	}
	public void setContext(Context context) {
		this.context = context;
	}
	public ActivatorImpl(String name) {
		super(name);
	}

	@Override
	public String getMac() {
		return NetworkTools.get().getMac(context);
	}

	/**
	 * Only WIFI_STATE_ENABLED acts. Other states, and a broadcast without the extra (read as
	 * UNKNOWN), are ignored.
	 */
	private	BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			switch ( intent.getIntExtra(
					WifiManager.EXTRA_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN) ){
			case WifiManager.WIFI_STATE_ENABLED:
				// The wait for a connected network runs off the main thread
				new Thread(new Runnable() { public void run() {
					ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

					// wait until the network is actually connected
					while (connManager.getActiveNetworkInfo() == null || connManager.getActiveNetworkInfo().getState() != NetworkInfo.State.CONNECTED){
						// Polls every 500 ms. An interrupt is only printed and polling goes on, so
						// this goes on only once a network is CONNECTED.
						try {
							Thread.sleep(500);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
					// After a failed check the receiver stays registered, so the next Wi-Fi enable
					// repeats the wait and the check.
					if (!checkIsActivated()) {
						try{
							onDeactivate.notifyObservers();
						} catch (Exception e) {
							log.error("",e);
						}
					} else {
						try {
							// After a successful check the receiver is removed, so later Wi-Fi
							// changes trigger nothing; a failure to remove it is only logged.
							context.unregisterReceiver(mWifiStateChangedReceiver);
						} catch (Exception e) {
							log.error("",e);
						}
					}
				}}).start();
			}
		}
	};

	@Override
	public void listenToChanges() {
	    // The filter matches Wi-Fi enable and disable broadcasts, which carry the EXTRA_WIFI_STATE
	    // value the receiver switches on.
	    context.registerReceiver(mWifiStateChangedReceiver, new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
 	}
	@Override
	public boolean canGetASID() {
		return NetworkTools.get().isWifiActive(context);
 	}


}
