package org.bellalia.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminSettingTest {

	@Test
	public void theDeviceAdminSettingAsksForTheAdminAndRemovesIt() throws Exception {
		RunningStudent student = new RunningStudent().launch().ready();
		ComponentName admin = new ComponentName(student.app, UscDeviceAdminReceiver.class);

		StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("preference_device_admin", true);
		ShadowActivity.IntentForResult asked = null;
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(student.main.get()).getNextStartedActivityForResult()) != null) {
			if (started.requestCode == 78) asked = started;
		}
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, asked.intent.getAction());
		assertEquals(admin, asked.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));

		DevicePolicyManager policies = (DevicePolicyManager) student.app.getSystemService(Context.DEVICE_POLICY_SERVICE);
		shadowOf(policies).setActiveAdmin(admin);
		assertTrue(policies.isAdminActive(admin));
		StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("preference_device_admin", false);
		assertFalse(policies.isAdminActive(admin));
	}
}
