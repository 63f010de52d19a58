/*
 * Opens the student's settings from the main menu behind the password dialog, then follows the
 * settings screen to its general and streamer screens. The dialog checks the typed text against a
 * stored SHA-256 hash of "1234". A wrong entry leaves the dialog open, and the right one starts
 * the settings screen. Last, the streamer preferences are shown to store the bitrate as an int.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.common.tools.android.EncryptTools;
import org.bellalia.common.ui.IntEditTextPreference;
import org.bellalia.common.ui.VideoPrefsActivity;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreenTest {

	@Test
	public void settingsOpenBehindThePasswordAndReachTheirScreens() throws Exception {
		RunningStudent student = new RunningStudent().launch().ready();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(student.app);
		prefs.edit().putString("passwordhash", EncryptTools.sha256("1234")).commit();
		// Drains the intents started so far, so checks after the menu click see only what that
		// click caused.
		while (shadowOf(student.app).getNextStartedActivity() != null) {
		}

		shadowOf(student.main.get()).clickMenuItem(R.id.settings);
		AlertDialog password = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) password.findViewById(R.id.EditText_OldPwd)).setText("0000");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A wrong password keeps the dialog showing.
		assertTrue(password.isShowing());
		((EditText) password.findViewById(R.id.EditText_OldPwd)).setText("1234");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent opened = student.started(SettingsAcitivity.class);

		// The screen is built from the intent the dialog started, so it gets the same extras.
		SettingsAcitivity settings = Robolectric.buildActivity(SettingsAcitivity.class, opened).setup().get();
		settings.findViewById(R.id.buttonGeneralSettings).performClick();
		assertEquals(PrefsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		settings.findViewById(R.id.buttonStreamerSettings).performClick();
		Intent streamer = shadowOf(settings).getNextStartedActivity();
		assertEquals(VideoPrefsActivity.class.getName(), streamer.getComponent().getClassName());

		// the streamer settings keep the bitrate as a number
		VideoPrefsActivity video = Robolectric.buildActivity(VideoPrefsActivity.class, streamer).setup().get();
		// The preferences fragment sits in the activity's android.R.id.content container.
		PreferenceFragment fragment = (PreferenceFragment) video.getFragmentManager().findFragmentById(android.R.id.content);
		((IntEditTextPreference) fragment.findPreference("preference_screen_bitrate")).setText("800");
		// Typing "800" stores the int 800 rather than the string, so getInt can read it.
		assertEquals(800, prefs.getInt("preference_screen_bitrate", 0));
	}
}
