/*
 * Reports the device's network state and addresses, and does blocking HTTP transfers. Address
 * lookups go through firstAddress, which returns the first IPv4 address of the first interface
 * that passes its filter; callers return an empty string when nothing is found.
 */
package org.bellalia.common.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's network: whether it is up, its addresses, and plain HTTP transfers.
 */
public class NetworkTools {
	private static final NetworkTools INSTANCE = new NetworkTools();

	public static NetworkTools get() {
		return INSTANCE;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public boolean isWifiActive(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Only a connected active network of type Wi-Fi passes; mobile data or ethernet give false
		// even when connected.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** The IPv4 address of the named interface, or of the first interface that is up. */
	public String getLocalIpAddress(Context context, String interfaceName) {
		InetAddress address = firstAddress(interfaceName);
		return address == null ? "" : address.getHostAddress();
	}

	/** The address this device has towards the outside: that of its first interface that is up. */
	public static String getExternalIP() {
		InetAddress address = firstAddress("");
		return address == null ? "" : address.getHostAddress();
	}

	private static InetAddress firstAddress(String interfaceName) {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				// With an empty or null name, any up interface except loopback qualifies; with a
				// name, only the up interface of exactly that name does, so loopback is picked
				// only by naming it.
				if (!nic.isUp() || (StringUtils.isEmpty(interfaceName) ? nic.isLoopback() : !nic.getName().equals(interfaceName))) {
					continue;
				}
				for (InetAddress address : Collections.list(nic.getInetAddresses())) {
					// IPv6 addresses are passed over, so an interface with only IPv6 yields
					// nothing and the search moves on.
					if (address instanceof Inet4Address) {
						return address;
					}
				}
			}
		} catch (IOException e) {
			// no interfaces to read
		}
		return null;
	}

	/** The hardware address of the first interface that has one, as aa:bb:cc:dd:ee:ff. */
	public String getMac(Context context) {
		try {
			for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nic.getHardwareAddress();
				if (mac != null && mac.length == 6 && !nic.isLoopback()) {
					StringBuilder text = new StringBuilder();
					for (byte b : mac) {
						// Each byte is printed as two lowercase hex digits, negative bytes as
						// their unsigned value, so bytes 0, 26, -1 give 00:1a:ff.
						text.append(text.length() == 0 ? "" : ":").append(String.format("%02x", b));
					}
					return text.toString();
				}
			}
		} catch (IOException e) {
			// no interfaces to read
		}
		return "";
	}

	/** The hardware address without separators, as an id. */
	public String getMacForId(Context context) {
		// For example aa:bb:cc:dd:ee:ff becomes aabbccddeeff; when no MAC is found the id is
		// empty.
		return StringUtils.remove(getMac(context), ':');
	}

	public String sendStringToServer(String body, String url, int connectTimeout, int readTimeout) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		// Enabling output makes the request a POST; the body goes out as UTF-8 and its stream is
		// closed before the response is read.
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.getBytes("UTF-8"));
		}
		try (InputStream in = connection.getInputStream()) {
			return IOUtils.toString(in, "UTF-8");
		}
	}

	public void uploadFile(String path, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(path)) {
			IOUtils.copy(in, out);
		}
		// The status is checked only after the whole body is sent; a code such as 404 becomes an
		// IOException naming it.
		if (connection.getResponseCode() >= 300) {
			throw new IOException("upload refused: " + connection.getResponseCode());
		}
	}

	public void DownloadFile(String url, String path) throws IOException {
		File file = new File(path);
		// The URL is opened before the output file, so a failed connection leaves any existing
		// file at path untouched.
		try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(file)) {
			IOUtils.copy(in, out);
		}
	}
}
