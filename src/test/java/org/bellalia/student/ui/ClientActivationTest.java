/*
 * Checks that with client activation switched on in the default preferences, the launched student
 * shows no activation dialog and lists no teacher whose announcement offers no client activation.
 * After opening the class selector, the test keeps idling the main looper for two announcement
 * rounds, so any teacher entry has had time to reach the list before it is counted.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import radix.android.activationlib.ActivationDialogGui;

@RunWith(RobolectricTestRunner.class)
public class ClientActivationTest {

	@Test
	public void underClientActivationATeacherWithoutItIsNotListed() throws Exception {
		// commit() writes synchronously, so the setting is already stored when the student is
		// launched.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("client_activation", true).commit();
		RunningStudent student = new RunningStudent().launch();
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ActivationDialogGui));

		// the teacher, unlicensed, offers no client activation (no "limit" in its announcement), so
		// it is not listed: two announcement rounds pass without it
		student.main.get().findViewById(R.id.buttonClassSelector).performClick();
		ListView teachers = student.main.get().findViewById(R.id.listViewTeachers);
		// The deadline is 16000 ms from now; idling every 100 ms runs whatever background work has
		// posted to the main thread in the meantime.
		long end = System.currentTimeMillis() + 2 * 8000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertEquals(0, teachers.getCount());
	}
}
