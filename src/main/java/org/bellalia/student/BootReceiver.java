package org.bellalia.student;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Starts the student service when the tablet has booted, where the start_on_boot setting asks so.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				&& PreferenceManager.getDefaultSharedPreferences(context).getBoolean("start_on_boot", false)) {
			context.startService(new Intent(context, StudentService.class).putExtra("bootstart", true));
		}
	}
}
