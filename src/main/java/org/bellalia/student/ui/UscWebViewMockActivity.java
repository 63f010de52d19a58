package org.bellalia.student.ui;

import android.app.Activity;
import android.os.Bundle;

/*
Short-lived activity that replaces the overlay web view with one showing the given url, then finishes.
 */
public class UscWebViewMockActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getExtras().getString("url");
        // The old overlay is removed first so the new one replaces it instead of stacking; this
        // activity shows nothing itself.
        UscWebViewManager.get().removeWebView(getApplicationContext());
        UscWebViewManager.get().showWebView(getApplicationContext(), url);
        finish();
    }
}
