package org.bellalia.common.tools.android;

import java.util.List;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

/**
 * Blocks the network of the Wi-Fi the device is on by giving it a proxy that goes nowhere, and
 * takes it away again.
 */
public class ProxyTools {
	/** A proxy on this device where nothing listens. */
	static final ProxyInfo NOWHERE = ProxyInfo.buildDirectProxy("127.0.0.1", 1);

	public static boolean setWifiProxySettings(Context context) {
		return setProxy(context, NOWHERE);
	}

	public static boolean unsetWifiProxySettings(Context context) {
		return setProxy(context, null);
	}

	public static boolean doesCurrentWifiHaveAProxy(Context context) {
		WifiConfiguration current = currentNetwork(context);
		return current != null && current.getHttpProxy() != null;
	}

	private static boolean setProxy(Context context, ProxyInfo proxy) {
		WifiConfiguration current = currentNetwork(context);
		if (current == null) {
			return false;
		}
		current.setHttpProxy(proxy);
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifi.updateNetwork(current) == -1) {
			return false;
		}
		wifi.disconnect();
		wifi.reconnect();
		return true;
	}

	private static WifiConfiguration currentNetwork(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int id = wifi.getConnectionInfo() == null ? -1 : wifi.getConnectionInfo().getNetworkId();
		List<WifiConfiguration> networks = wifi.getConfiguredNetworks();
		if (networks != null) {
			for (WifiConfiguration network : networks) {
				if (network.networkId == id) {
					return network;
				}
			}
		}
		return null;
	}
}
