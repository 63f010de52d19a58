/*
 * Runs a title-less screen that hosts a single StudentFragmentChat in a one-page ViewPager. It
 * finishes itself when a "usc_stop" broadcast arrives.
 */
package org.bellalia.student.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Window;

import org.bellalia.student.R;

public class ChatActivity extends FragmentActivity {
	private StudentFragmentChat fragmentChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.chat_layout);

		ViewPager viewPager = (ViewPager) findViewById(R.id.chat_fragment_container_layout);
		fragmentChat = new StudentFragmentChat();
	
		// The adapter returns the same fragment for its only position.
		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return fragmentChat;
			}
			@Override
			public int getCount() {

				return 1;
			}
		});
		
		// Registered in onCreate and removed in onDestroy, so the receiver lives exactly as long
		// as the activity.
		uscExitReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter("usc_stop");
		registerReceiver(uscExitReceiver, intentFilter);
	}

	private BroadcastReceiver uscExitReceiver;

	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, pairing with the registration in onCreate.
		unregisterReceiver(uscExitReceiver);
		super.onDestroy();
	}
}
