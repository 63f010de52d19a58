package org.bellalia.student;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.bellalia.common.commands.CommandAppsLockReply;
import org.bellalia.common.commands.CommandBlockNetwork;
import org.bellalia.common.commands.CommandRefreshAppLockList;
import org.bellalia.common.commands.CommandSetBlocked;
import org.bellalia.common.model.AppLockData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import android.content.Context;
import android.net.ProxyInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

@RunWith(RobolectricTestRunner.class)
public class AppsAndNetworkTest {

	@Test
	public void theTeacherListsAndLocksAppsAndBlocksTheNetwork() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		student.installApp("org.example.game", "org.example.game.Main", "Game");

		student.teacher.send(student.id(), new CommandRefreshAppLockList());
		CommandAppsLockReply apps = student.arrived(CommandAppsLockReply.class);
		assertTrue(apps.getAppLocks().stream().anyMatch(app -> "org.example.game".equals(app.fullname)));
		student.teacher.send(student.id(), new CommandSetBlocked(Collections.singletonList(new AppLockData("org.example.game", AppLockData.LOCK, "Game", ""))));
		student.waitFor(() -> "org.example.game,".equals(PreferenceManager.getDefaultSharedPreferences(student.app).getString("blockedapps", "")),
				"the app locked");

		WifiManager wifi = (WifiManager) student.app.getSystemService(Context.WIFI_SERVICE);
		WifiConfiguration classNetwork = new WifiConfiguration();
		classNetwork.SSID = "\"class\"";
		int id = wifi.addNetwork(classNetwork);
		WifiInfo connection = ShadowWifiInfo.newInstance();
		shadowOf(connection).setNetworkId(id);
		shadowOf(wifi).setConnectionInfo(connection);

		student.teacher.send(student.id(), new CommandBlockNetwork(true));
		student.waitFor(() -> "127.0.0.1".equals(proxyOf(wifi, id)), "the network blocked");
		student.teacher.send(student.id(), new CommandBlockNetwork(false));
		student.waitFor(() -> proxyOf(wifi, id) == null, "the network free");
	}

	/** The host of the network's proxy, or null. */
	private static String proxyOf(WifiManager wifi, int id) {
		ProxyInfo proxy = wifi.getConfiguredNetworks().stream().filter(n -> n.networkId == id).findFirst().get().getHttpProxy();
		return proxy == null ? null : proxy.getHost();
	}
}
