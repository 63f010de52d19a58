package org.bellalia.common.ui.bpages;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the branded pages (assets/bpages/index.html), which offer api_home(), api_prev(),
 * api_next() and api_pagenum(n); it opens at the page of the "currentPage" extra.
 */
public class BPagesMainActivity extends Activity {
	static final String PAGES = "file:///android_asset/bpages/index.html";

	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		final int currentPage = getIntent().getIntExtra("currentPage", 0);
		webView.setWebViewClient(new WebViewClient() {
			private boolean opened;

			@Override
			public void onPageFinished(WebView view, String url) {
				if (!opened && currentPage > 0) {
					opened = true;
					view.loadUrl("javascript:api_pagenum(" + currentPage + ")");
				}
			}
		});
		setContentView(webView);
		webView.loadUrl(PAGES);
	}
}
