package acr.browser.lightning.app;

import java.util.ArrayList;
import java.util.List;

import android.app.Application;
import android.content.Context;

/**
 * Stand-in for the embedded browser library, which no registry serves. It keeps the context it is
 * given and the last web policy it was handed, for the browser to read.
 */
public class BrowserApp {

	private static Context context;
	private static Application application;
	private static String blockingType;
	private static List<String> urlList = new ArrayList<String>();

	public static void setContext(Context context, Application application) {
		BrowserApp.context = context;
		BrowserApp.application = application;
	}

	public static void updatePolicy(String blockingType, List<String> urlList) {
		BrowserApp.blockingType = blockingType;
		BrowserApp.urlList = new ArrayList<String>(urlList);
	}

	public static String getBlockingType() {
		return blockingType;
	}

	public static List<String> getUrlList() {
		return urlList;
	}
}
