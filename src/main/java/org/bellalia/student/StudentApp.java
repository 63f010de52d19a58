/*
 * Application subclass that keeps the app context for static access, hands it to the embedded
 * browser, forces "debug_build" to false in default shared preferences, and forwards each web
 * policy's blocking type and URL list to the browser.
 */
package org.bellalia.student;

import acr.browser.lightning.app.BrowserApp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDexApplication;

import com.bellalia.kiosk.commons.entities.policies.Policy;
import com.bellalia.kiosk.commons.entities.policies.PolicySubCatagoryWeb;
import com.bellalia.mdmlauncher.IPolicyApp;

public class StudentApp  extends  MultiDexApplication  implements IPolicyApp{

	private static Context context;


	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set only in onCreate, so getAppContext returns null before the Application is created.
		context = getApplicationContext();

		BrowserApp.setContext(context, this);

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
		defaultSharedPreferences.edit().putBoolean("debug_build",false).apply();

	}

	public static Context getAppContext() {
		return StudentApp.context;
	}

	@Override
	public void updatePolicy(Policy policy) {
		PolicySubCatagoryWeb policySubCatagoryWeb = null;
		// A null policy becomes BLOCK_TYPE_NONE with a default-constructed URL list.
		if (policy == null) {
			policySubCatagoryWeb = new PolicySubCatagoryWeb();
			policySubCatagoryWeb.setBlockingType("BLOCK_TYPE_NONE");
		}
		else {
			policySubCatagoryWeb = policy.getPolicySubCatagoryWeb();
		}
		BrowserApp.updatePolicy(policySubCatagoryWeb.getBlockingType(),policySubCatagoryWeb.getUrlList());
	}

	@Override
	public void onKioskLaunched() {

	}
}
