package org.bellalia.commontools.ui.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.bellalia.student.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UserProfileTest {

	@Test
	public void theNameAndPhotoAreKeptWhereTheAppReadsThem() {
		UserProfileActivity activity = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		settings.edit().putString("profile_name_key", "editname_preference").commit();
		UserProfileFragment profile = (UserProfileFragment) activity.getSupportFragmentManager()
				.findFragmentById(R.id.userProfileFragment);
		List<Object> told = new ArrayList<>();
		UserProfileFragment.onImageChanged.addObserver((o, image) -> told.add(image));

		Bitmap picture = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.MAGENTA);
		profile.onImageChanged(picture);
		String stored = activity.getSharedPreferences("user_profile", Context.MODE_PRIVATE).getString("image", "");
		assertFalse(stored.isEmpty());
		assertEquals(stored, told.get(0));

		EditText name = activity.findViewById(R.id.editTextProfileName);
		name.setText("");
		activity.findViewById(R.id.buttonProfileSave).performClick();
		assertFalse(activity.isFinishing());
		assertFalse(settings.getBoolean("profile_set", false));

		name.setText("Dana");
		activity.findViewById(R.id.buttonProfileSave).performClick();
		assertEquals("Dana", settings.getString("editname_preference", ""));
		assertTrue(settings.getBoolean("profile_set", false));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}
}
