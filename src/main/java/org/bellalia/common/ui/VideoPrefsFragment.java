/*
 * Builds the screen preferences from XML. The NetworkSpeedSetter task turns a measured network
 * speed into a saved screen-bitrate value and shows that value in the bitrate field.
 */
package org.bellalia.common.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.android.NetworkTest;

public class VideoPrefsFragment extends PreferenceFragment {

    public static ClassControlerBase classControlerBase;

    private IntEditTextPreference preference_screen_bitrate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the XML preferences are added, so a subclass that overrides it can put its
        // own entries first.
        preAddPrefs();
        addPreferencesFromResource(R.xml.screen_preferences);

        // The cast expects the key in R.xml.screen_preferences to belong to an
        // IntEditTextPreference.
        preference_screen_bitrate = (IntEditTextPreference) findPreference("preference_screen_bitrate");
    }

    public void preAddPrefs() {
    }

    /**
     * NetworkTestAsyncTasks is an inner class of NetworkTest, so it needs an enclosing instance;
     * that is why the constructor uses the networkTest.super form.
     */
    class NetworkSpeedSetter extends NetworkTest.NetworkTestAsyncTasks {
        public NetworkSpeedSetter(NetworkTest networkTest, int timesToIterate) {
            networkTest.super(timesToIterate);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // measured speed in bits, keeping 80% of it for the screen bitrate
            int bits = (int) (resultKbs * 8 * 0.8f);
            // Example: resultKbs of 1000 gives 1000 × 8 × 0.8 = 6400, which is stored under the
            // same key that the field uses.
            shPrefs.edit().putInt("preference_screen_bitrate", bits).commit();

            // Writes the same number into the visible preference, so the field shows the stored
            // value.
            preference_screen_bitrate.setText(Integer.toString(bits));


        }
    }

}
