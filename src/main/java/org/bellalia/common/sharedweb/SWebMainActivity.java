/*
 * Shows a web page in a WebView and lets the app run JavaScript functions in that page by name.
 * The entry URL comes from the launching intent's "sweb_entry" extra. A function named in that
 * intent's "func" extra runs once the first page finishes loading, and later ones arrive as
 * "shared_wb_func" broadcasts. Both paths go through funcFromIntent to on_func, which checks the
 * name, quotes the arguments and loads a javascript: URL. A "usc_stop" broadcast finishes the
 * activity. Both receivers live only between onStart and onStop, so broadcasts sent while the
 * activity is stopped are not received.
 */
package org.bellalia.common.sharedweb;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.R;

public  class SWebMainActivity extends Activity {
	static Logger log = LoggerFactory.getLogger(SWebMainActivity.class);
	/**
	 * Accepts only a plain or dotted identifier path such as "show", "$init" or "app.ui.show".
	 * Inputs like "a(b)" or "x;y" fail to match, so on_func never puts anything but a name before
	 * the argument list.
	 */
	private static final Pattern JS_FUNC_NAME = Pattern.compile("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    public WebView webView;
    String htmlEntryPath;
    
    /**
     * Closes the page on a "usc_stop" broadcast while the activity is started.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SWebMainActivity.this.finish();
        }
    };
    /**
     * Hands a "shared_wb_func" broadcast's "func" and "args" extras to the page.
     */
    private BroadcastReceiver receiver_shared_wb_func = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            funcFromIntent(intent);
        }
    };
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_shared_web_main);
		
		CookieManager.getInstance().setAcceptCookie(true);
		
		 webView = (WebView) findViewById(R.id.webView1);
		 // Page console output goes to the debug log; returning true marks the message as handled.
		 webView.setWebChromeClient(new WebChromeClient() {
			 
			  @Override
			  public boolean onConsoleMessage(ConsoleMessage cm) {
			    log.debug("MyApplication " + cm.message() + " -- From line "
			                         + cm.lineNumber() + " of "
			                         + cm.sourceId() );
			    return true;
			  }
			});
	 
	        WebSettings webSettings = webView.getSettings();
	        webView.getSettings().setJavaScriptEnabled(true);
	        webView.getSettings().setBuiltInZoomControls(true);
	        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
	        webSettings.setAllowFileAccessFromFileURLs(false);
	        webSettings.setDomStorageEnabled(true);
	        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
	        
	        // Page scripts reach this activity through the global object "uscsdk", but only
	        // methods carrying @JavascriptInterface, here callback, are callable from JavaScript.
	        this.webView.addJavascriptInterface(this, "uscsdk");
	        // The command that opened the page may name a function to run once the page is there;
	        // a broadcast sent before this activity listens would be lost.
	        webView.setWebViewClient(new WebViewClient() {
	            // Limits the launch-time function to the first finished page; reloads and later
	            // navigations fire onPageFinished again but do not repeat the call.
	            private boolean started;

	            @Override
	            public void onPageFinished(WebView view, String url) {
	                if (!started && getIntent().hasExtra("func")) {
	                    started = true;
	                    funcFromIntent(getIntent());
	                }
	            }
	        });
	        // The launching intent must carry extras; getExtras() returns null otherwise and this
	        // line throws.
	        htmlEntryPath = this.getIntent().getExtras().getString("sweb_entry");
		    webView.loadUrl(htmlEntryPath);
	}

	@JavascriptInterface
	public void callback(String funcName, String returnValue)
	{
	}
	

	/**
	 * Any exception, such as an intent without extras, is logged and dropped, so one malformed
	 * broadcast does not end the activity.
	 */
	public void funcFromIntent(Intent intent) {
        try {
			on_func(intent.getExtras().getString("func"), intent.getExtras().getStringArray("args"));
		} catch (Exception e) {
			log.error("", e);
		}
    }
	@Override
    protected void onStart() {
        super.onStart();
        registerReceiver(receiver, new IntentFilter("usc_stop"));
        // Only the app itself may run the page's functions: the flag exists from Android 13 on,
        // before it the sender must hold the app's signature permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver_shared_wb_func, new IntentFilter("shared_wb_func"), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver_shared_wb_func, new IntentFilter("shared_wb_func"), getPackageName() + ".permission.SHARED_WB_FUNC", null);
    }
	/**
	 * For func "show" and args {"a\"b", "c"}, each argument gets backslashes then quotes escaped
	 * and is wrapped in quotes, giving the URL javascript:show("a\"b","c"). Names that fail
	 * JS_FUNC_NAME, or null, are logged and nothing runs.
	 */
	protected void on_func(String func, String[] args) {
		if (func == null || !JS_FUNC_NAME.matcher(func).matches()) {
			log.error("invalid function name: " + func);
			return;
		}
		// With null or empty args this stays empty and the call is javascript:show().
		String callArgs = "";
		
		ArrayList<String> argsQ = new ArrayList<String>();
		if(args!=null)
		{
			for(String arg:args)
			{
				// escape backslashes and quotes so an argument stays inside its JS string literal
				argsQ.add("\"" + StringUtils.replace(StringUtils.replace(arg, "\\", "\\\\"), "\"", "\\\"") + "\"")	;
			}
		}
		if(args!=null && args.length>0)
			callArgs = StringUtils.join(argsQ, ",");
		String funcStr =StringUtils.replace("javascript:"+func + "(ARGS)", "ARGS", callArgs);
		log.debug("starting " + funcStr);
		// Loading a javascript: URL runs the script inside the page already shown instead of
		// navigating away.
		webView.loadUrl(funcStr);
	}
    @Override
    protected void onStop() {
        super.onStop();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, so
        // these calls rely on onStart having registered both.
        unregisterReceiver(receiver);
        unregisterReceiver(receiver_shared_wb_func);
    }
}
