/*
 * Holds the app's licence state in one shared instance. init must come first: it stores the
 * default preferences, the product model and an activate object built on the application context,
 * then refreshes. Expiry and the activated product id are then asked of activate for that model,
 * while client activation is only a flag kept in the default preferences.
 */
package radix.android.activationlib;

import com.radix.activation.ActivationManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's licence: its product model (1 student, 2 teacher), whether it is activated, and whether
 * the student relies on the teacher's licence instead (client activation).
 */
public class AndroidActivationManager extends ActivationManager {
	private static final AndroidActivationManager INSTANCE = new AndroidActivationManager();
	private static final String CLIENT_ACTIVATION = "client_activation";
	private SharedPreferences preferences;

	public static AndroidActivationManager get() {
		return INSTANCE;
	}

	public void init(Context context, int model) {
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		this.model = model;
		this.activate = new AndroidActivate(context.getApplicationContext());
		refresh();
	}

	public int getModel() {
		return model;
	}

	public boolean isClientActivation() {
		// Answers false until init has stored the preferences, instead of failing.
		return preferences != null && preferences.getBoolean(CLIENT_ACTIVATION, false);
	}

	public void setClientActivation(boolean clientActivation) {
		// Needs init first, as preferences is null before it; commit writes the flag at once.
		preferences.edit().putBoolean(CLIENT_ACTIVATION, clientActivation).commit();
	}

	public int getExpirationDays() {
		try {
			return activate.daysLeftToExp(model);
		} catch (Exception e) {
			// Any failure while reading the expiry counts as zero days left.
			return 0;
		}
	}

	public String getActivatedPID() {
		return activate.getActivatedPid();
	}
}
