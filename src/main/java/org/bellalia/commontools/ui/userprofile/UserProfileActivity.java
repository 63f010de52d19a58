package org.bellalia.commontools.ui.userprofile;

import org.bellalia.common.R;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The user's profile screen: the name and photo the teacher sees.
 */
public class UserProfileActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_profile_activity);
	}
}
