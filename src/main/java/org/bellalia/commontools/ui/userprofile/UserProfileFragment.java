package org.bellalia.commontools.ui.userprofile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.bellalia.common.R;
import org.bellalia.commons.tools.UscObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

/**
 * Edits the user's name (kept in the setting that profile_name_key names) and photo (kept as a
 * JPEG in base64 under "image" of the "user_profile" preferences). Saving sets profile_set and
 * ends the screen with RESULT_OK; a new photo is told to onImageChanged.
 */
public class UserProfileFragment extends Fragment {
	static Logger log = LoggerFactory.getLogger(UserProfileFragment.class);
	static final int PICK_IMAGE = 1;
	static final int PHOTO_SIZE = 128;

	public static UscObservable onImageChanged = new UscObservable();

	private EditText name;
	private ImageView photo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_profile_fragment, container, false);
		name = view.findViewById(R.id.editTextProfileName);
		photo = view.findViewById(R.id.imageViewProfilePhoto);
		name.setText(preferences().getString(nameKey(), ""));
		showPhoto(getActivity().getSharedPreferences("user_profile", Context.MODE_PRIVATE).getString("image", ""));
		photo.setOnClickListener(v -> startActivityForResult(
				Intent.createChooser(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), getString(R.string.profile_photo)),
				PICK_IMAGE));
		view.findViewById(R.id.buttonProfileSave).setOnClickListener(v -> save());
		return view;
	}

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(getActivity());
	}

	private String nameKey() {
		return preferences().getString("profile_name_key", "editname_preference");
	}

	void save() {
		String text = name.getText().toString().trim();
		if (text.isEmpty()) {
			name.setError(getString(R.string.profile_name_missing));
			return;
		}
		preferences().edit().putString(nameKey(), text).putBoolean("profile_set", true).commit();
		getActivity().setResult(Activity.RESULT_OK);
		getActivity().finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
			return;
		}
		try (InputStream in = getActivity().getContentResolver().openInputStream(data.getData())) {
			onImageChanged(BitmapFactory.decodeStream(in));
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/** Keeps the photo, made small, and tells onImageChanged. */
	public void onImageChanged(Bitmap picture) {
		if (picture == null) {
			return;
		}
		Bitmap small = Bitmap.createScaledBitmap(picture, PHOTO_SIZE, PHOTO_SIZE * picture.getHeight() / picture.getWidth(), true);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		small.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		String image = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP);
		getActivity().getSharedPreferences("user_profile", Context.MODE_PRIVATE).edit().putString("image", image).commit();
		showPhoto(image);
		onImageChanged.notifyObservers(image);
	}

	private void showPhoto(String image) {
		if (!image.isEmpty()) {
			byte[] bytes = Base64.decode(image, Base64.NO_WRAP);
			photo.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
		}
	}
}
