/*
 * Setup screen with shortcuts to the system language settings and the Wi-Fi network picker, plus a
 * checkbox backed by the default shared preferences under "show_wifi_wizard". The checkbox always
 * shows the negation of the stored flag and writes the negation back when clicked. The nested
 * comparator and holder sort and display locales by their display name.
 */
package org.bellalia.student.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Comparator;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.student.R;

public class WifiWizard extends AppCompatActivity {
	static Logger log = LoggerFactory.getLogger(WifiWizard.class);

	private Spinner dropdown;
	private EditText editTextSSID;
	private EditText editTextPwd;
	private CheckBox checkBoxShowAgain;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_wifi_wizard1);
        checkBoxShowAgain = (CheckBox) findViewById(R.id.checkBoxShowAgain);

        findViewById(R.id.buttonSetLocale).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
                startActivity(intent);
            }
        });

        findViewById(R.id.buttonSetWifi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Started by an action string rather than a Settings constant; startActivity
                // throws ActivityNotFoundException if no activity handles it.
                Intent intent = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
                startActivity(intent);
            }
        });

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WifiWizard.this);
        // With the default of false, the checkbox starts checked on a first run.
        boolean showWizard = sharedPreferences.getBoolean("show_wifi_wizard", false );
        checkBoxShowAgain.setChecked(!showWizard);
        checkBoxShowAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean checked = checkBoxShowAgain.isChecked();
                log.debug("checkBoxShowAgain: " + checked);

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(WifiWizard.this);
                // For example, unchecking stores true and checking stores false; apply writes
                // asynchronously, so the value is in memory at once but on disk later.
                sharedPreferences.edit().putBoolean("show_wifi_wizard", !checked).apply();
            }
        });
	}

    /**
     * Orders LocalHolder items by the locale's display name, which is rendered in the current
     * default locale; String.compareTo is case-sensitive and compares UTF-16 code units.
     */
    public class CustomComparator implements Comparator<LocalHolder> {
        @Override
        public int compare(LocalHolder larg0, LocalHolder larg1) {

            return larg0.locale.getDisplayName().compareTo(larg1.locale.getDisplayName());
        }
    }

    class LocalHolder {
        Locale locale;

        public LocalHolder(Locale locale) {
            this.locale = locale;
        }

        @Override
        public String toString() {
            return locale.getDisplayName();
        }
    }

}
