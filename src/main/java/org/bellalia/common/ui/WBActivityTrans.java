/*
 * Hosts WBFragmentTrans under a semi-transparent overlay action bar with no title. It closes
 * itself when a "usc_stop" broadcast arrives while it is started.
 */
package org.bellalia.common.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;

import org.bellalia.common.R;

public class WBActivityTrans extends AppCompatActivity {


    private WBFragmentTrans fragmentTrans;


    /**
     * Finishes the activity on any broadcast it is registered for; the intent's contents are not
     * read.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // must be called before super.onCreate
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.wb_trans_activity);
        // The eight-digit form is #AARRGGBB, so alpha 0x50 makes the action bar partly see-through
        // over the content.
        Drawable b = new ColorDrawable(Color.parseColor("#50438EB9"));
        getSupportActionBar().setTitle("");
        getSupportActionBar().setBackgroundDrawable(b);

        fragmentTrans = (WBFragmentTrans) getSupportFragmentManager().findFragmentById(R.id.wb_trans_fragment);


    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop keeps each pair matched, so the receiver is
        // active only between start and stop. An unmatched unregisterReceiver would throw.
        registerReceiver(receiver, new IntentFilter("usc_stop"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(receiver);
    }



}
