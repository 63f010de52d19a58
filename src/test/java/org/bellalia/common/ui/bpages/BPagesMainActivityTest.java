/*
 * Opens BPagesMainActivity at page 3 and checks that it loads PAGES. When that page finishes, the
 * activity must call api_pagenum with the requested page. The test also checks that the bundled
 * bpages/index.html defines the home, previous, next and page-number functions the activity relies
 * on.
 */
package org.bellalia.common.ui.bpages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class BPagesMainActivityTest {

	@Test
	public void theBrandedPagesOpenAtTheAskedPageAndOfferThePageCalls() throws Exception {
		BPagesMainActivity pages = Robolectric.buildActivity(BPagesMainActivity.class, new Intent().putExtra("currentPage", 3))
				.setup().get();
		assertEquals(BPagesMainActivity.PAGES, shadowOf(pages.webView).getLastLoadedUrl());

		shadowOf(pages.webView).getWebViewClient().onPageFinished(pages.webView, BPagesMainActivity.PAGES);
		// The currentPage extra of 3 ends up as the argument of the call, which runs only after
		// onPageFinished.
		assertEquals("javascript:api_pagenum(3)", shadowOf(pages.webView).getLastLoadedUrl());

		try (InputStream page = pages.getAssets().open("bpages/index.html")) {
			String html = IOUtils.toString(page, "UTF-8");
			for (String call : new String[] { "api_home()", "api_prev()", "api_next()", "api_pagenum(n)" }) {
				// The call is used as the assertion message, so a failure names the function that
				// is missing.
				assertTrue(call, html.contains("function " + call));
			}
		}
	}
}
