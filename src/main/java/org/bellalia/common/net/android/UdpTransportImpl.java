/*
 * Supplies the UDP transport's broadcast address on Android. It prefers the interface that carries
 * the Wi-Fi IP address. If that interface has no broadcast address, or no interface matches, the
 * first broadcast address of any interface is used. Null is returned when no interface has one.
 */
package org.bellalia.common.net.android;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

import org.bellalia.common.android.IClassConrollerAndroid;
import org.bellalia.common.net.SimpleConnectionManager;
import org.bellalia.common.net.UdpTransport;

public class UdpTransportImpl extends UdpTransport {


    public UdpTransportImpl(SimpleConnectionManager connectionManager, int port, int type) {
        super(connectionManager, port, type);
    }

    @Override
    public InetAddress getBroadcastAddress() throws SocketException {
        // Needs the controller to implement IClassConrollerAndroid; any other type throws
        // ClassCastException here.
        WifiManager wifiManager = (WifiManager) ((IClassConrollerAndroid) getClassControlerBase()).getAppContext().getSystemService(Context.WIFI_SERVICE);

        NetworkInterface wifi = getWifiNetworkInterface(wifiManager);
        if (wifi != null) {
            for (InterfaceAddress i : wifi.getInterfaceAddresses()) {
                if (i.getBroadcast() != null)
                    return i.getBroadcast();
            }
        }

        // Fallback: interfaces are scanned in the order NetworkInterface lists them, and the first
        // non-null broadcast address wins.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InterfaceAddress i : networkInterface.getInterfaceAddresses()) {
                if (i.getBroadcast() != null)
                    return i.getBroadcast();
            }

        }

        return null;
    }

    /**
     * Returns the first interface holding an address whose int form equals the Wi-Fi IP, or null
     * when listing fails or nothing matches.
     */
    public NetworkInterface getWifiNetworkInterface(WifiManager wifiManager) {
        Enumeration<NetworkInterface> interfaces = null;
        try {
            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e1) {
            return null;
        }
        // find the interface holding the WifiManager's IP address, in either byte order
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        int ip = wifiInfo.getIpAddress();
        int ip_reversed = Integer.reverseBytes(ip);
        while (interfaces.hasMoreElements()) {
            NetworkInterface current = interfaces.nextElement();
            Enumeration<InetAddress> addresses = current.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress current_address = addresses.nextElement();
                int i_addr = byteArrayToInt(current_address.getAddress(), 0);
                if (i_addr == ip || i_addr == ip_reversed)
                    return current;
            }
        }
        return null;
    }
}
