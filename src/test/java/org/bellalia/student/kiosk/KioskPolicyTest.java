/*
 * Checks the kiosk policy sent by the teacher and the title lookup for allowed sites. The first
 * test installs a launchable app and sends a policy whitelisting that app and one site. The
 * browser's static policy must take the site list, a home-screen start must follow, and that home
 * screen must list the app and the site. Tapping the app must start its activity, and a kiosk stop
 * must reset the browser to no blocking and close the home screen. The second test serves a page
 * from a local HTTP server and checks that refreshing a site entry reads the page title.
 */
package org.bellalia.student.kiosk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.bellalia.common.commands.CommandKioskStop;
import org.bellalia.common.commands.CommandSendKioskPolicy;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryAppWhiteList;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;

import com.bellalia.mdmlauncher.model.UrlBasicData;
import com.bellalia.mdmlauncher.ui.LauncherMainActivity;
import com.sun.net.httpserver.HttpServer;

import acr.browser.lightning.app.BrowserApp;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;

@RunWith(RobolectricTestRunner.class)
public class KioskPolicyTest {

	@Test
	public void theTeachersKioskPolicyTakesTheHomeScreenAndTheBrowserAndStoppingClearsIt() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		// Registers the package and its launcher activity labelled "Game", which is the label the
		// kiosk home screen must list.
		student.installApp("org.example.game", "org.example.game.Main", "Game");
		Policy policy = new Policy();
		policy.setPolicyId("lesson");
		policy.setPolicyName("lesson");
		// Both the web part and the app part use the white-list type, so only the listed site and
		// package are allowed.
		policy.getPolicySubCatagoryWeb().setBlockingType(PolicySubCatagoryWeb.BLOCK_TYPE_WHITE);
		policy.getPolicySubCatagoryWeb().setUrlList(Arrays.asList("127.0.0.1:8080/lesson"));
		policy.getAppWhiteList().setBlockingType(PolicySubCatagoryAppWhiteList.BLOCK_TYPE_WHITE);
		policy.getAppWhiteList().setAppList(Arrays.asList("org.example.game"));
		CommandSendKioskPolicy command = new CommandSendKioskPolicy();
		// The policy travels inside the command as a JSON string.
		command.setPolicyStr(JsonTools.get().ObjToString(policy));

		student.teacher.send(student.id(), command);
		// BrowserApp keeps the policy in static state, so the test polls it until the white-list
		// type arrives.
		student.waitFor(() -> PolicySubCatagoryWeb.BLOCK_TYPE_WHITE.equals(BrowserApp.getBlockingType()), "the web policy in the browser");
		assertEquals(Arrays.asList("127.0.0.1:8080/lesson"), BrowserApp.getUrlList());

		// the kiosk's home screen lists the allowed app and site; a tap opens the app
		Intent home = student.startedWith(Intent.ACTION_MAIN);
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		LauncherMainActivity launcher = Robolectric.buildActivity(LauncherMainActivity.class, home).setup().get();
		ListView allowed = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
		// Allowed apps are listed by label before allowed sites by URL: row 0 is "Game" and row 1
		// is the site.
		assertEquals(Arrays.asList("Game", "127.0.0.1:8080/lesson"), Arrays.asList(allowed.getItemAtPosition(0), allowed.getItemAtPosition(1)));
		// Tapping row 0, the app, must start its registered activity class.
		allowed.performItemClick(null, 0, 0);
		assertEquals("org.example.game.Main", shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());

		student.teacher.send(student.id(), new CommandKioskStop());
		// A kiosk stop resets the browser's blocking type to none and finishes the kiosk home
		// screen.
		student.waitFor(() -> PolicySubCatagoryWeb.BLOCK_TYPE_NONE.equals(BrowserApp.getBlockingType()), "the browser's policy cleared");
		student.waitFor(launcher::isFinishing, "the kiosk's home screen closed");
	}

	@Test
	public void anAllowedSitesBookmarkTakesThePagesTitle() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getAddress().getPort()
		// to build the URL.
		HttpServer pages = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pages.createContext("/lesson", exchange -> {
			byte[] page = "<html><head><title>Fractions</title></head><body></body></html>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		pages.start();
		try {
			UrlBasicData site = new UrlBasicData();
			// The URL is given without a scheme, the same form the policy's URL list uses;
			// refresh() fetches the page and reads its title element.
			site.setUrl("127.0.0.1:" + pages.getAddress().getPort() + "/lesson");
			site.refresh();
			assertEquals("Fractions", site.getTitle());
		} finally {
			// Stopping in finally frees the server even when the assertion fails.
			pages.stop(0);
		}
	}
}
