/*
 * Checks the shared web page activity. It must load the entry URL with file access from file URLs
 * turned off. Once the page finishes, it must run the starting function with its quoted, escaped
 * arguments. Later functions must run from shared_wb_func broadcasts, and a broadcast whose
 * function name is not a plain name must be ignored.
 */
package org.bellalia.common.sharedweb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.os.Looper;

@RunWith(RobolectricTestRunner.class)
public class SWebMainActivityTest {

	@Test
	public void theOpeningCommandsFunctionRunsWhenThePageIsThereAndLaterOnesOnBroadcast() {
		Intent start = new Intent().putExtra("sweb_entry", "http://127.0.0.1:8080/lesson.html").putExtra("func", "show")
				.putExtra("args", new String[] { "page 3", "say \"hi\"" });
		SWebMainActivity page = Robolectric.buildActivity(SWebMainActivity.class, start).setup().get();
		// The entry URL is loaded first, and the function waits until the page has finished.
		assertEquals("http://127.0.0.1:8080/lesson.html", shadowOf(page.webView).getLastLoadedUrl());
		assertFalse(page.webView.getSettings().getAllowFileAccessFromFileURLs());

		shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "http://127.0.0.1:8080/lesson.html");
		// Each argument is wrapped in double quotes with its inner quotes backslash-escaped, and
		// commas go between them. So page 3 and say "hi" become "page 3","say \"hi\"".
		assertEquals("javascript:show(\"page 3\",\"say \\\"hi\\\"\")", shadowOf(page.webView).getLastLoadedUrl());

		// An empty argument array gives a call with empty parentheses.
		page.sendBroadcast(new Intent("shared_wb_func").putExtra("func", "next").putExtra("args", new String[0]));
		// Idling the main looper lets the registered receiver handle the broadcast before the URL
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:next()", shadowOf(page.webView).getLastLoadedUrl());

		page.sendBroadcast(new Intent("shared_wb_func").putExtra("func", "alert(1);x"));
		shadowOf(Looper.getMainLooper()).idle();
		// The last loaded URL is still next(), so a function name that holds parentheses and a
		// semicolon was never loaded.
		assertEquals("javascript:next()", shadowOf(page.webView).getLastLoadedUrl());
	}
}
