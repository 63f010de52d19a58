/*
 * Activity for activating a product. The user enters a product ID and picks internet or manual
 * activation; the manual choice reveals a machine ID derived from the device MAC address, plus a
 * registration-code field. onCreate builds the server client, file store and MAC helper into an
 * Activate instance, using the static uriStr and the stogrageDir, productID and infoStr values set
 * before it runs. The Activate button starts ActivateOnBG, whose onPostExecute reports the result:
 * success sets RESULT_OK and finishes, an unknown product ID turns the ID field red, and other
 * failures show the response result in a toast.
 */
package radix.android.activationlib;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.radix.activation.Activate;
import com.radix.activation.ActivationFaildExeption;
import com.radix.activation.MachinID;

import radix.android.tools.UITools;

public class ActivationActivityLib extends Activity {

	/**
	 * Shared by every instance. An empty value makes AndroidAskServer use its single-argument
	 * constructor; otherwise the URI is passed in.
	 */
	static String uriStr = "";
	AndroidAskServer androidAskServer;
	AndroidFileRW androidFileRW;
	AndroidMacAddresser androidMacAddresser;
	Activate activate;

	private static final String TAG = "ActivationActivity";
	private RadioButton radioInternet;
	private RadioButton radioManualy;
	private TableRow tableRowMID;
	private TableRow tableRowRegCode;
	private TextView TextViewMachinID;
	private EditText editTextRegCode;
	private Button buttonActivate;
	private EditText editTextPID;
	private TextView textViewInfo;
	private TableRow tableRowNetwork;

	String stogrageDir = "";
	private String productID = "";
	private String infoStr = "";
	/**
	 * Read by onPostExecute to choose the success branch.
	 */
	boolean activated = false;

	public void setInfoStr(String infoStr) {
		this.infoStr = infoStr;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate()");

		setContentView(R.layout.activity_activation_lib);

		radioInternet = (RadioButton) findViewById(R.id.radioOverInternet);
		radioManualy = (RadioButton) findViewById(R.id.radioManual);
		

		editTextPID = (EditText) findViewById(R.id.editTextPID);
		// Clicking the field clears the red background that a No such product ID response sets.
		editTextPID.setOnClickListener(new View.OnClickListener() {
						@Override
			public void onClick(View v) {
				editTextPID.setBackgroundColor(Color.TRANSPARENT);
				
			}
		});
		editTextPID.setText(productID);

		// set the machin id
		tableRowMID = (TableRow) findViewById(R.id.tableRowMID);
		tableRowMID.setVisibility(View.GONE);
		TextViewMachinID = (TextView) findViewById(R.id.TextViewMachinID);
		// set the regcode
		tableRowRegCode = (TableRow) findViewById(R.id.tableRowRCode);
		tableRowRegCode.setVisibility(View.GONE);
		editTextRegCode = (EditText) findViewById(R.id.editTextRCode);

		// set the info str
		textViewInfo = (TextView) findViewById(R.id.textViewInfo);
		textViewInfo.setText(infoStr);

		if (uriStr.isEmpty()) {
			androidAskServer = new AndroidAskServer(getApplicationContext());
		} else {
			androidAskServer = new AndroidAskServer(getApplicationContext(),
					uriStr);
		}

		AndroidFileRW androidFileRW = new AndroidFileRW(getApplicationContext(), stogrageDir);
		final AndroidMacAddresser androidMacAddresser = new AndroidMacAddresser(getApplicationContext());

		// Built once per onCreate; the activate button's task and isActivate both use this
		// instance.
		activate = new Activate(androidAskServer, androidFileRW,
				androidMacAddresser, new AndroidDeviceInfoProducer());

		radioInternet
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0,
							boolean arg1) {
						// arg1 is the internet radio's checked state. Checked hides both manual
						// rows; unchecked shows them and fills in the machine ID from the current
						// MAC address, recomputed on every change.
						if (arg1) {
							tableRowMID.setVisibility(View.GONE);
							tableRowRegCode.setVisibility(View.GONE);
						} else {
							tableRowMID.setVisibility(View.VISIBLE);
							String macAddress = androidMacAddresser
									.getMacAddress();
							String machinID = MachinID.getMachinID(macAddress);
							TextViewMachinID.setText(machinID);
							tableRowRegCode.setVisibility(View.VISIBLE);
						}

					}
				});

		buttonActivate = (Button) findViewById(R.id.buttonActivate);
		buttonActivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Log.d(TAG, "onClick");
				// Each click starts a new task instance, since an AsyncTask can execute only once.
				new ActivateOnBG().execute();
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activation, menu);
		return true;
	}

	public String getProductID() {
		return productID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public static void setUriStr(final String uriStrs) {
		uriStr = uriStrs;
	}

	public void setStogrageDir(String file) {
		stogrageDir = file;
	}

	private class ActivateOnBG extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... arg0) {

			return null;
		}

		protected void onPostExecute(Void v) {
			super.onPostExecute(null);
			Log.d("ActivateOnBG", "onPostExecute ");

			if (activated) {
				UITools.AlertToast(getApplicationContext(), "Success",
						Toast.LENGTH_LONG, Color.GREEN);
				setResult(Activity.RESULT_OK);
				finish();

			} else if (activate.getRespnseMessage().equals(
					"No such product ID")) {
				UITools.AlertToast(getApplicationContext(), activate
						.getRespnseResult()
						+ " " + getString(R.string.no_such_product_id), Toast.LENGTH_LONG,
						Color.RED);
				editTextPID.setBackgroundColor(Color.RED);
				editTextPID.requestFocus();
			} else {
				UITools.AlertToast(getApplicationContext(), "Activation" + activate
						.getRespnseResult(), Toast.LENGTH_LONG,
						Color.RED);

			}
		}

		/**
		 * Reassigns the activity's server, file and MAC helper fields, choosing the server
		 * constructor by uriStr as onCreate does. It then returns activate.isActivate for the
		 * given ID, and a failure surfaces as ActivationFaildExeption.
		 */
		public boolean isActivate(int productID)
				throws ActivationFaildExeption {

			if (uriStr.isEmpty()) {
				androidAskServer = new AndroidAskServer(getApplicationContext());
			} else {
				androidAskServer = new AndroidAskServer(
						getApplicationContext(), uriStr);
			}

			androidFileRW = new AndroidFileRW(getApplicationContext(),
					stogrageDir);
			androidMacAddresser = new AndroidMacAddresser(
					getApplicationContext());
			return activate.isActivate(productID);
		}

	}

}
