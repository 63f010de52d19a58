package com.bellalia.mdmlauncher.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bellalia.mdmlauncher.LauncherManager;
import com.bellalia.mdmlauncher.model.AppBasicData;
import com.bellalia.mdmlauncher.model.UrlBasicData;

import java.util.ArrayList;

/**
 * The kiosk's home screen: the apps and sites the policy allows; a tap opens one. It closes on the
 * "stop_kiosk" broadcast.
 */
public class LauncherMainActivity extends Activity {
	public static boolean isFirstLaunch = true;

	private final BroadcastReceiver stopKiosk = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFirstLaunch = false;
		final LauncherManager launcher = LauncherManager.get();
		final ArrayList<String> titles = new ArrayList<String>();
		for (int i = 0; i < launcher.getAppsCount(); i++) {
			titles.add(launcher.getInstallAppMetaData(i).getAppName());
		}
		// getUrl resolves a site's title and icon, so each is asked once and kept for the tap.
		final ArrayList<UrlBasicData> sites = new ArrayList<UrlBasicData>();
		for (int i = 0; i < launcher.getUrlCount(); i++) {
			sites.add(launcher.getUrl(i));
			titles.add(sites.get(i).getTitle());
		}
		ListView list = new ListView(this);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent;
				if (position < launcher.getAppsCount()) {
					AppBasicData app = launcher.getInstallAppMetaData(position);
					intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
							.setComponent(new ComponentName(app.getShortPackageName(), app.getLaunchClassName()));
				} else {
					String url = sites.get(position - launcher.getAppsCount()).getUrl();
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.startsWith("http") ? url : "http://" + url));
				}
				startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
		});
		setContentView(list);
		registerReceiver(stopKiosk, new IntentFilter("stop_kiosk"));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(stopKiosk);
		super.onDestroy();
	}
}
