package org.bellalia.student;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's device admin: told when the user turns it on or off, and what they are warned of
 * before turning it off.
 */
public class UscDeviceAdminBase extends DeviceAdminReceiver {
	static Logger log = LoggerFactory.getLogger(UscDeviceAdminBase.class);

	@Override
	public void onEnabled(Context context, Intent intent) {
		log.info("device admin enabled");
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		return context.getString(org.bellalia.common.R.string.device_admin_disable_warning);
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
		log.info("device admin disabled");
	}
}
