/*
 * Shows a full-screen web page as a system overlay window above other apps, and later tears it
 * down. showWebView inflates the layout, wires the four navigation buttons, loads the url and adds
 * the layout through the WindowManager; removeWebView stops and destroys the WebView and detaches
 * the layout. Both methods share the single uscWebLayout field, so only the most recently shown
 * overlay is tracked and removed. While the overlay is up, ThumbnailsEngine captures the WebView;
 * on removal, capture goes back to the main activity's layout when that activity exists.
 */
package org.bellalia.student.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Space;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.ThumbnailsEngine;

public class UscWebViewManager {
    static Logger log =  LoggerFactory.getLogger(UscWebViewManager.class);

    /**
     * Root of the overlay last added to the window; each showWebView call replaces it, and
     * removeWebView does not clear it.
     */
    private View uscWebLayout;

    /**
     * Returns the one shared instance, created when Holder is first loaded.
     */
    public static UscWebViewManager get() {
        return Holder.INSTANCE;
    }

    public void showWebView(Context context, final String url) {
        try {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent because the view becomes the root of its own window rather
            // than part of an activity's hierarchy.
            uscWebLayout = inflater.inflate(R.layout.uscweb_layout, null);

            int statusBarHeight = 0;
            // Looks up the platform status bar height; getIdentifier returns 0 when the resource
            // is absent, and the height then stays 0.
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }

            final WebView view = (WebView) uscWebLayout.findViewById(R.id.webView);
            ThumbnailsEngine.get().captureView = view;

            Space uscWebSpace = (Space) uscWebLayout.findViewById(R.id.uscWebSpace);
            // The window uses FLAG_LAYOUT_IN_SCREEN, so this spacer pushes the content below the
            // status bar; for example, a 72 px status bar gives a 72 px spacer.
            uscWebSpace.getLayoutParams().height = statusBarHeight;

            addListenerOnButton(uscWebLayout);
            // These click listeners work alongside the touch listeners from addListenerOnButton,
            // which return false so the clicks still fire; Home reloads the url passed to this
            // call.
            uscWebLayout.findViewById(R.id.backButton).setOnClickListener(v -> view.goBack());
            uscWebLayout.findViewById(R.id.forwardButton).setOnClickListener(v -> view.goForward());
            uscWebLayout.findViewById(R.id.refreshButton).setOnClickListener(v -> view.reload());
            uscWebLayout.findViewById(R.id.homeButton).setOnClickListener(v -> view.loadUrl(url));

            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser app.
            view.setWebViewClient(new WebViewClient());
            view.getSettings().setJavaScriptEnabled(true);
            view.getSettings().setBuiltInZoomControls(true);
            view.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            view.loadUrl(url);

            // Full-screen system alert window drawn over other apps, which needs the overlay
            // permission; FLAG_LAYOUT_IN_SCREEN positions it against the whole screen.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.RGBA_8888);

            WindowManager wi = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wi.addView(uscWebLayout, params);
        } catch (Exception e) {
            // Any failure, such as the window being refused, is only logged, so the caller gets no
            // signal.
            log.error("", e);
        }
    }

    public void removeWebView(Context context) {
        try {
            if(uscWebLayout!=null) {
                try {
                    WebView web = (WebView) uscWebLayout.findViewById(R.id.webView);

                    if (web != null) {
                        // Stop and destroy are posted to the view's message queue so they run on
                        // its thread after the events already queued there.
                        web.post(new StopWebViewRunnable(web));
                    }
                } catch (Exception e) {
                    log.error("", e);
                }

                WindowManager wi = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                try {
                    // Wrapped on its own so a failed removal still lets the capture view be reset
                    // below.
                    wi.removeView(uscWebLayout);
                } catch (Exception e) {
                    log.error("", e);
                }
            }

            // Cleared first so that, when no MainActivity is available or the cast fails, capture
            // does not keep pointing at the removed WebView.
            ThumbnailsEngine.get().captureView = null;
            try {
                MainActivity ma = (MainActivity) StudentClassControler.get().getActivity();
                if (ma != null)
                    ThumbnailsEngine.get().captureView = ma.MainStudentLayout;
            } catch (Exception e) {
                log.error("", e);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Gives each navigation button press feedback: its background drops to alpha 100 on
     * ACTION_DOWN and returns to 255 on ACTION_UP. Every listener returns false, so the event is
     * not consumed and the click listeners set in showWebView still run.
     */
    public void addListenerOnButton(final View layout) {

        final Button backButton = (Button) layout.findViewById(R.id.backButton);
        final Button forwardButton = (Button) layout.findViewById(R.id.forwardButton);
        final Button refreshButton = (Button) layout.findViewById(R.id.refreshButton);
        final Button homeButton = (Button) layout.findViewById(R.id.homeButton);

        backButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        backButton.getBackground().setAlpha(100);
                    } else if (event.getAction() == MotionEvent.ACTION_UP) {
                        backButton.getBackground().setAlpha(255);
                    }

                    return false;
                }
            });

        forwardButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    forwardButton.getBackground().setAlpha(100);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    forwardButton.getBackground().setAlpha(255);
                }

                return false;
            }
        });

        refreshButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    refreshButton.getBackground().setAlpha(100);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    refreshButton.getBackground().setAlpha(255);
                }

                return false;
            }
        });

        homeButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    homeButton.getBackground().setAlpha(100);
                }
                else if (event.getAction() == MotionEvent.ACTION_UP) {
                    homeButton.getBackground().setAlpha(255);
                }

                return false;
            }
        });

    }

    /**
     * Holding the instance in a nested class delays its creation until get() first touches Holder.
     */
    public static class Holder {
        static final UscWebViewManager INSTANCE = new UscWebViewManager();
    }

    private UscWebViewManager() {
    }

    /**
     * Stops loading before destroy so no page work continues on a WebView being torn down; errors
     * are logged, not thrown.
     */
    class StopWebViewRunnable implements Runnable {
        WebView web;

        public StopWebViewRunnable(WebView web) {
            this.web = web;
        }

        @Override
        public void run() {
            try {
                web.stopLoading();
                web.destroy();
            } catch (Exception e) {
                log.error("", e);
            }
        }
    }
}
