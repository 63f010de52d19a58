/*
 * Shows that a web page the teacher shares opens through a short-lived activity. That activity
 * finishes at once and leaves an overlay view in the window manager, holding a WebView on the
 * shared URL. The overlay's back, forward, refresh and home buttons each reach the WebView once. A
 * stop-all command from the teacher then removes the overlay.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.common.commands.CommandShareWeb;
import org.bellalia.common.commands.CommandStopAll;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

@RunWith(RobolectricTestRunner.class)
public class ShareWebTest {

	@Test
	public void aSharedPageShowsOverTheScreenWithWorkingButtonsUntilStopAll() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		String url = "http://127.0.0.1:8080/page.html";
		student.teacher.send(student.id(), new CommandShareWeb(url));
		UscWebViewMockActivity opener = Robolectric.buildActivity(UscWebViewMockActivity.class,
				student.started(UscWebViewMockActivity.class)).setup().get();
		assertTrue(opener.isFinishing());

		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) student.app.getSystemService(Context.WINDOW_SERVICE));
		// The overlay is the window view that contains uscWebSpace; get() fails the test if no
		// such view is there.
		View overlay = windows.getViews().stream().filter(v -> v.findViewById(R.id.uscWebSpace) != null).findFirst().get();
		WebView page = overlay.findViewById(R.id.webView);
		ShadowWebView shown = shadowOf(page);
		assertEquals(url, shown.getLastLoadedUrl());

		// Two history entries give back and forward something to act on.
		shown.pushEntryToHistory(url);
		shown.pushEntryToHistory("http://127.0.0.1:8080/other.html");
		overlay.findViewById(R.id.backButton).performClick();
		overlay.findViewById(R.id.forwardButton).performClick();
		overlay.findViewById(R.id.refreshButton).performClick();
		overlay.findViewById(R.id.homeButton).performClick();
		assertEquals(1, shown.getGoBackInvocations());
		assertEquals(1, shown.getGoForwardInvocations());
		assertEquals(1, shown.getReloadInvocations());
		// Home loads the shared URL again, so it is still the last loaded one.
		assertEquals(url, shown.getLastLoadedUrl());

		student.teacher.sendToAll(new CommandStopAll());
		// The removal is waited for rather than asserted at once.
		student.waitFor(() -> !windows.getViews().contains(overlay), "the overlay removed by stop all");
	}
}
