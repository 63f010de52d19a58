/*
 * Lets the user activate the product over the internet from a form with a product ID field and a
 * read-only registration code taken from the activator. The activator is built on a data folder
 * under external storage named after the package, and is given the application context before use.
 * Tapping activate runs the network call on a background thread, then returns to the UI thread to
 * report the result. On success the activity finishes with RESULT_OK; on failure it shows an error
 * and stays open.
 */
package org.bellalia.common.ui;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.R;
import org.bellalia.common.android.ActivatorImpl;

import radix.android.tools.UITools;

public class ActivationActivity extends AppCompatActivity {

	static Logger log = LoggerFactory.getLogger(ActivationActivity.class);

	private ActivatorImpl activator;
	private EditText editTextPID;
	private EditText editTextREGCODE;
	private EditText editTextREGID;
	private RadioButton radioInternet;
	private RadioButton radioManualy;
	private TableRow tableRowManual;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The data path is the external storage root plus /<package name>/data.
		activator = new ActivatorImpl(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + getPackageName() + "/data");

		activator.setContext(getApplicationContext());

		setContentView(R.layout.activity_activation);

		editTextPID = (EditText) findViewById(R.id.editTextPID);
		editTextREGID = (EditText) findViewById(R.id.editTextRegID);
		editTextREGCODE = (EditText) findViewById(R.id.editTextRegCode);
		radioInternet = (RadioButton) findViewById(R.id.radioInternet);
		radioManualy = (RadioButton) findViewById(R.id.radioManualy);
		tableRowManual = (TableRow) findViewById(R.id.tableRowManual);

		radioInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The manual entry row is hidden while internet activation is selected and shown
				// otherwise.
				if (isChecked) {
					tableRowManual.setVisibility(View.GONE);
				} else {
					tableRowManual.setVisibility(View.VISIBLE);
				}
			}
		});

		editTextREGCODE.setText(activator.getMid());
		// Removing the key listener makes the code field read-only while keeping its text visible.
		editTextREGCODE.setKeyListener(null);

		editTextPID.setText("YOUR-PRODUCT-ID");

		findViewById(R.id.buttonActivate);
		findViewById(R.id.buttonActivate).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Thread activateThread = new Thread(new Runnable() {

					@Override
					public void run() {
						try {

							String teacherPID = editTextPID.getText().toString();
							String uniqueID = editTextREGCODE.getText().toString();
							// Runs off the UI thread because activation goes over the network; any
							// exception it throws is handled by the catch below.
							activator.activateOverInternet(teacherPID, uniqueID);

							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									UITools.AlertToastInfo(getApplicationContext(), R.string.activation_succeded);
									// RESULT_OK tells the calling activity that activation
									// succeeded.
									setResult(RESULT_OK);
									finish();
								}
							});

						} catch (final Exception e) {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {

									// The error toast appends the exception's toString to the
									// failure message.
									UITools.AlertToastError(getApplicationContext(), getString(R.string.activation_failed_) + e.toString());

								}
							});
							log.error("", e);
						}

					}
				});
				activateThread.setDaemon(true);
				activateThread.start();
			}
		});
	}
}
