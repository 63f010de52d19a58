/*
 * Builds the student preferences screen from an XML resource and adds a manual-connect action to
 * it. In one build flavour the device-admin entry is first taken out of its category. Tapping the
 * manual-connect entry opens a dialog with a text field prefilled from the saved
 * "manual_connect_ip" value. Confirming saves the typed text under that key. A background thread
 * then hands the text to the controller's manualConnect and posts a toast, or the error, back
 * through the controller's service handler.
 */
package org.bellalia.student.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.student.BuildConfig;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

import radix.android.tools.UITools;

public class PrefsFragment extends PreferenceFragment {
	
	static Logger log = LoggerFactory.getLogger(PrefsFragment.class);
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.student_preferences);
        
        try {
        	// The radixplay flavour has no device-admin entry. If the category or entry is not
        	// found, the exception is logged and the rest of the screen still loads.
        	if (StringUtils.equalsIgnoreCase(BuildConfig.FLAVOR, "radixplay")) {
        		PreferenceCategory pCat = (PreferenceCategory)findPreference("general_preferences");
        		pCat.removePreference(findPreference("preference_device_admin"));
        	}
        }
        catch (Exception e) {
        	log.error("",e);
        }
        
        // findPreference returns null when the XML has no "manual_connect" key, so this line needs
        // that entry to exist; unlike the removal above, it sits outside the try.
        findPreference("manual_connect").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				final EditText edittext = new EditText(getActivity());
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				
				// The EditText is wrapped in a FrameLayout so the margins set below take effect;
				// the dialog's view is the container, not the field itself.
				FrameLayout container = new FrameLayout(getActivity());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
				// The margins are raw pixel values, so their size on screen depends on the display
				// density.
				params.setMargins(35, 35, 35, 35);
				edittext.setLayoutParams(params);
				container.addView(edittext);
				builder.setView(container);
				
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
				edittext.setText(sp.getString("manual_connect_ip", ""));
				
				builder.setTitle(R.string.connected_to_);

				builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				        final String ip = edittext.getText().toString();

						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
						// commit() writes synchronously, so the address is stored before the
						// connect thread starts; the text is saved exactly as typed, an empty
						// string included.
						sp.edit().putString("manual_connect_ip", ip).commit();
						
						// reconnect
						Thread connectThread = new Thread(new Runnable() {
							@Override
							public void run() {
								try {
								    StudentClassControler.get().manualConnect(ip);
								    
								    // The toast is posted only after manualConnect returns
								    // normally; getActivity() is read when the posted runnable
								    // runs, not when it is posted.
								    StudentClassControler.get().getServiceHandler().post(new Runnable() {
										
										@Override
										public void run() {
											UITools.AlertToast(getActivity(), "Connecting...");	
											
										}
									});
								}
								catch(final Exception e) {
									try {
										StudentClassControler.get().getServiceHandler().post(new Runnable() {
																					
											@Override
											public void run() {
												UITools.AlertToastError(getActivity(), e);
												
											}
										});
									}
									catch(Exception no) {
										log.error("", no);
									}
								}							
							}
						});
						connectThread.setName("manual connect");
						connectThread.start();
				    }
				});

				builder.setNegativeButton(android.R.string.cancel, null);

				builder.show();
				
				return true;
			}
		});      
    }

}
