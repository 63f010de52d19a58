/*
 * Lets the user run a network speed test against the selected devices, or against all of them when
 * none are selected, as Repository decides. doNetworkTest shows a number-picker dialog. OK passes
 * the chosen kilobytes to _doNetworkTest, which starts NetworkTestAsyncTasks. That task shows a
 * progress dialog and sends a test command to each device in turn off the UI thread. It then
 * computes the throughput, and back on the UI thread it dismisses the dialog and toasts the
 * report.
 */
package org.bellalia.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.NumberPicker;

import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.commands.CommandTestNetwork;
import org.bellalia.common.model.Repository;

import radix.android.tools.UITools;

public class NetworkTest {
	static Logger log = LoggerFactory.getLogger(NetworkTest.class);
	private Activity activity;
	private ClassControlerBase classControlerBase;
	
	public NetworkTest(Activity activity, ClassControlerBase controlerBase) {
		this.activity = activity;
		this.classControlerBase = controlerBase;
	}
	public void doNetworkTest() {
		final NumberPicker numberPicker = new NumberPicker(this.activity);
		numberPicker.setMinValue(1);
		numberPicker.setValue(300);
		numberPicker.setMaxValue(102500);
		
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// clearFocus commits any value typed into the picker's text field before
					// getValue reads it.
					numberPicker.clearFocus();
					_doNetworkTest(numberPicker.getValue());
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					//No button clicked
					break;
				}
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
		builder.setView(numberPicker);
		final AlertDialog dialog = builder.setMessage("Select number of KB to send and recieve")
				.setPositiveButton(R.string.ok, dialogClickListener)
				.setCancelable(true)
				.setNegativeButton(R.string.cancel, dialogClickListener)
				.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		});
		dialog.show();			

	}
	/**
	 * Errors while creating or starting the task are logged and shown as an error toast. Errors
	 * inside the task are logged per device in doInBackground.
	 */
	private void _doNetworkTest(int testKbytes) {
		try {
			NetworkTestAsyncTasks networkTestAsyncTasks = new NetworkTestAsyncTasks(testKbytes);
			networkTestAsyncTasks.execute();
		} catch (Exception e) {
			log.error("",e);
			UITools.AlertToastError(activity, e);
		}
	}
	public class NetworkTestAsyncTasks extends AsyncTask<Void, Void, Void> {
		private String report;
		private int testKbytes;
		private ProgressDialog dialog;
		/**
		 * Kilobytes per second from the last run; it keeps its initial value when there are no
		 * targets.
		 */
		public int resultKbs;
		public NetworkTestAsyncTasks (int testKbytes) {
			this.testKbytes = testKbytes;
		}
		
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(activity);
			dialog.setMessage("Testing network speed...");
			dialog.show();
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(final Void... params) {
			long t0 = System.currentTimeMillis();
			final ArrayList<String> synchs = Repository.get().getSelectedOrAll();
			// With no targets nothing is sent, and resultKbs and report keep their initial values.
			if (synchs.isEmpty()) {
				return null;
			}
			// Splits the requested total evenly across targets with integer division. Example: 300
			// KB over 4 targets gives 75 KB each; 300 KB over 7 gives 42 each, 294 KB in all.
			testKbytes = testKbytes/synchs.size();
			for (final String mac : synchs) {
				try {
					// Converts the per-target KB to bytes, e.g. 75 KB gives 76800. Each send goes
					// to one device, and the sends run one after another, so the elapsed time
					// covers all of them in sequence.
					CommandTestNetwork commandTestNetwork = new CommandTestNetwork(testKbytes*1024, true);
					classControlerBase.sendSyncLong(new ArrayList<String>(Arrays.asList(mac)), commandTestNetwork);
				} catch (Exception e) {
					log.error("",e);
				}
			}
			long t1 = System.currentTimeMillis();
			float s = (t1-t0)/1000f;
			// Traffic is counted twice, once sent and once received, over the measured seconds.
			// Example: 4 targets × 75 KB in 2.5 s gives 2*300/2.5 = 240 KBps. An elapsed time of 0
			// ms makes the division infinite, and the int cast then yields Integer.MAX_VALUE.
			resultKbs = (int) (2*testKbytes*synchs.size()/s);
			report = "Test done in " + s + " seconds  : " +
					  synchs.size() + " Stundets " + testKbytes*synchs.size() + "KB  " +
					 resultKbs + "KBps";
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The progress dialog can be cancelled with the back key while the test runs, so it is
			// dismissed only if it is still showing.
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			log.debug(report);
			UITools.AlertToastInfo(activity, report);

		}
		
		
	}
}
