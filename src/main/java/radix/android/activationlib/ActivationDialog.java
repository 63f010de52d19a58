/*
 * Shows a dialog that activates a product model on this device by one of three routes: over the
 * internet with a product ID, manually with a registration code tied to a machine ID, or by
 * choosing client activation. Unless told to always show, onCreate first asks the shared Activate
 * object whether the model is already active, and if so dismisses without building the form. It
 * can also start a silent internet activation. Background tasks write their outcome into the
 * shared activated field, and the UI-thread callbacks turn it into toasts, focus changes and a
 * preference flag.
 */
package radix.android.activationlib;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;

import com.radix.activation.Activate;
import com.radix.activation.ActivationFaildExeption;
import com.radix.activation.ActivationNoPidFaildExeption;
import com.radix.activation.MachinID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import radix.android.tools.UITools;

/**
 * Holds the form's views, the helper objects handed to the activation code, and the state that
 * callers read after the dialog closes.
 */
public class ActivationDialog extends Dialog {

	private RadioButton radioButtonClientActivation;
	private TextView TextViewMoreInfoSite;
	private LinearLayout tableRowPID;
	private ProgressBar progressBarConnectServer;
	/**
	 * When true, onCreate skips both the already-activated check and the automatic attempt, and
	 * always builds the form.
	 */
	private boolean allwayShowDialog = false;
	/**
	 * Only controls whether the client activation radio button is made visible; it must be set
	 * before onCreate runs.
	 */
	boolean clientActivationAvalible = false;
	/**
	 * Set true only when the user picks client activation and presses Activate; callers read it
	 * through isClientActivation after dismissal.
	 */
	boolean clientActivation = false;
	
	/**
	 * Preference key: written true for client activation and false after a successful real
	 * activation.
	 */
	private final static String CLIENT_ACTIVATION   = "client_activation";

	public boolean isClientActivation() {
		return clientActivation;
	}

	private TextView	   TextViewMachinID;
	private EditText	   editTextRegCode;
	private ProgressBar	   progressBar;
	/**
	 * Defaults to the external storage root plus the package name plus "/data", e.g. package
	 * com.example gives "<root>/com.example/data".
	 */
	private String		   stogrageDir	= "";
	private String		   uriStr		= "";
	private String		   productID	= "";
	private String		   infoStr		= "";
	private String		   infoLink		= "";
	private LinearLayout   tableRowMID;
	private LinearLayout   tableRowRegCode;
	/**
	 * Set true only by the Cancel button, so callers can tell a user cancel from a dismiss.
	 */
	public boolean		   canceled		= false;
	private EditText	   editTextPID;
	private Button		   buttonActivate;
	private RadioButton	   radioManualy;
	private RadioButton	   radioInternet;
	private Context		   _context;
	private TableRow	   tableRowNetwork;
	AndroidMacAddresser	   androidMacAddresser;
	AndroidAskServer	   androidAskServer;
	AndroidFileRW		   androidFileRW;
	AndroidDeviceInfoProducer androidDeviceInfoProducer;
	Activate			   activate;
	/**
	 * Passed to every Activate call, so the activation check and the attempts all refer to the
	 * same model number.
	 */
	private int			   model;
	private String		   defaultProductID;
	/**
	 * onCreate tries an internet activation with productID only when this is true and a network is
	 * up.
	 */
	boolean				   autoActivation;
	/**
	 * Written by checkLocalActivation and by both background tasks; the UI-thread callbacks read
	 * it afterwards.
	 */
	public boolean		   activated	= false;

	static Logger log			= LoggerFactory
												.getLogger(ActivationDialog.class);
	private static final String	TAG	= "ActivationDialog";

	/**
	 * Uses the default storage directory; model stays 0 unless setModel is called before the
	 * dialog is shown.
	 */
	public ActivationDialog(Context context) {
		super(context);
		_context = context;
		stogrageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + _context.getPackageName() + "/data";
		init();

	}

	public ActivationDialog(Context context, int theme) {
		super(context, theme);
		_context = context;
		stogrageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + _context.getPackageName() + "/data";
		init();

	}

	public void setModel(int model) {
		this.model = model;
	}

	public ActivationDialog(Context context, int theme, int model) {
		super(context, theme);
		_context = context;
		stogrageDir = Environment.getExternalStorageDirectory().getAbsolutePath()
				+ "/" + _context.getPackageName() + "/data";
		this.model = model;
		init();

	}

	/**
	 * Takes an explicit storage directory instead of the external-storage default.
	 */
	public ActivationDialog(Context context, int theme, String stogrageDir,
			int model, String defaultProductID, boolean allwayShowDilog) {
		super(context, theme);
		_context = context;
		this.allwayShowDialog = allwayShowDilog;
		this.stogrageDir = stogrageDir;
		this.model = model;
		this.defaultProductID = defaultProductID;
		init();

	}

	public ActivationDialog(Context context, int theme, String stogrageDir,
			int model, String defaultProductID, boolean allwayShowDilog,
			boolean clientActivation) {
		super(context, theme);
		_context = context;
		this.allwayShowDialog = allwayShowDilog;
		this.stogrageDir = stogrageDir;
		this.model = model;
		this.defaultProductID = defaultProductID;
		this.clientActivationAvalible = clientActivation;
		init();

	}

	/**
	 * Creates the Activate object early so isActivated, getDaysLeft and the getters work before
	 * the dialog is shown.
	 */
	private void init() {
		activate = new AndroidActivate(_context, stogrageDir, uriStr);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Rebuilt here so a URI or storage directory set through setters after construction is
		// used by the checks below.
		activate = new AndroidActivate(_context, stogrageDir, uriStr);
		if (!allwayShowDialog) {
			//check if all ready activated
			try {
				// A failing check is only logged; activated then keeps its earlier value and the
				// form is built.
				checkLocalActivation();
			} catch (ActivationFaildExeption e) {
				log.error(e.getMessage());
			}
			// Returns before setContentView; checkLocalActivation has already dismissed the
			// dialog.
			if (activated)
				return;
			//check if there is internet connection
			if (autoActivation && isInternetConnection()) {
				// Runs asynchronously; the form is still built below, and the task dismisses the
				// dialog when it finishes, whatever the outcome.
				new ActivateOverInternet().execute();
			}
		}

		setContentView(R.layout.activation_dialog);
		setTitle(R.string.activation_dialog_title);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		tableRowPID = (LinearLayout) findViewById(R.id.tableRowDialogPID);

		radioButtonClientActivation = (RadioButton) findViewById(R.id.radioButtonClientActivation);
		if (clientActivationAvalible) {
			radioButtonClientActivation.setVisibility(View.VISIBLE);
		}
		// Client activation needs neither a product ID nor a machine ID, so both rows are hidden.
		radioButtonClientActivation.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					tableRowPID.setVisibility(View.GONE);
					tableRowMID.setVisibility(View.GONE);
					
				}

			}
		});

		TextViewMoreInfoSite = (TextView) findViewById(R.id.textViewMoreInfoSite);
		TextViewMoreInfoSite.setText(infoLink);

		progressBar = (ProgressBar) findViewById(R.id.progressBarConnectingToServer);
		radioInternet = (RadioButton) findViewById(R.id.radioDialogOverInternet);

		radioManualy = (RadioButton) findViewById(R.id.radioDialogManual);
		radioManualy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					tableRowPID.setVisibility(View.VISIBLE);
					tableRowMID.setVisibility(View.VISIBLE);
					// The machine ID is derived from the device MAC address and shown so the user
					// can obtain a matching registration code.
					TextViewMachinID.setText(MachinID
							.getMachinID(androidMacAddresser.getMacAddress()));
					tableRowRegCode.setVisibility(View.VISIBLE);
				}

			}
		});

		editTextPID = (EditText) findViewById(R.id.editTextDialogPID);
		editTextPID.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Clears the red background set when the product ID was empty or rejected.
				editTextPID.setBackgroundColor(Color.TRANSPARENT);

			}
		});
		editTextPID.setText(productID);

		tableRowMID = (LinearLayout) findViewById(R.id.tableRowDialogMID);
		tableRowMID.setVisibility(View.GONE);
		TextViewMachinID = (TextView) findViewById(R.id.TextViewDialogMachinID);

		tableRowRegCode = (LinearLayout) findViewById(R.id.tableRowDialogRCode);
		tableRowRegCode.setVisibility(View.GONE);
		editTextRegCode = (EditText) findViewById(R.id.editTextDialogRCode);

		View buttonActivationCancel = findViewById(R.id.buttonActivationCancel);
		buttonActivationCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				canceled = true;
				cancel();

			}
		});

		progressBarConnectServer = (ProgressBar) findViewById(R.id.progressBarConnectingToServer);

		// Built here because the manual radio listener needs androidMacAddresser when the user
		// checks it.
		androidFileRW = new AndroidFileRW(_context, stogrageDir);
		androidAskServer = new AndroidAskServer(_context, uriStr);
		androidMacAddresser = new AndroidMacAddresser(_context);

		radioInternet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

				if (isChecked) {
					tableRowPID.setVisibility(View.VISIBLE);
					tableRowMID.setVisibility(View.GONE);
					tableRowRegCode.setVisibility(View.GONE);
				}

			}
		});

		buttonActivate = (Button) findViewById(R.id.buttonDialogActivate);
		buttonActivate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Client activation skips the server entirely: it stores the flag, dismisses and
				// returns before the product ID check.
				SharedPreferences preferences = PreferenceManager
						.getDefaultSharedPreferences(_context);
				if (radioButtonClientActivation.isChecked()) {
					clientActivation = true;
					preferences.edit().putBoolean(CLIENT_ACTIVATION, true).commit();
					dismiss();
					return;
				}
				progressBar.setVisibility(View.VISIBLE);
				// The empty-ID check applies to both internet and manual mode; the progress bar is
				// hidden again when it fails.
				if (!editTextPID.getText().toString().equals("")) {
					new ActivateOnBG().execute();

				} else {
					progressBar.setVisibility(View.GONE);
					UITools.AlertToastError(_context, R.string.no_pid_enterd);
					editTextPID.setBackgroundColor(Color.RED);
					editTextPID.requestFocus();
				}

			}
		});
		
		// Without a network this selects manual mode, which fires the manual listener and shows
		// the machine ID and registration code rows.
		checkInternetConnection();

	}

	/**
	 * Dismisses at once when the model is already activated; any checked exception from the check
	 * goes to the caller.
	 */
	private void checkLocalActivation() throws ActivationFaildExeption {
		activated = activate.isActivate(model);
		if (activated) {
			dismiss();
		}
	}

	private void checkInternetConnection() {

		if (!isInternetConnection()) {

			UITools.AlertToastError(_context, R.string.no_internt_connection);
			UITools.AlertToastError(_context, R.string.no_internt_connection);
			radioManualy.setChecked(true);

		}
	}

	/**
	 * A network that is still connecting counts as available; no active network gives false.
	 */
	private boolean isInternetConnection() {

		ConnectivityManager cm = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null) {
			return activeNetwork.isConnectedOrConnecting();
		}
		return false;
	}

	/**
	 * Runs the attempt chosen by the radio buttons off the UI thread; if neither internet nor
	 * manual is checked, nothing is tried and activated is unchanged.
	 */
	private class ActivateOnBG extends AsyncTask<Void, Void, Void> {

		/** Why the attempt failed, told to the user on the UI thread. */
		private ActivationFaildExeption error;

		@Override
		protected Void doInBackground(Void... params) {

			// try activate

			if (radioInternet.isChecked()) {
				try {
					activated = activate.overInternt(model,
							editTextPID.getText().toString());
				} catch (ActivationFaildExeption e) {
					e.printStackTrace();
					error = e;
				}
			} else if (radioManualy.isChecked()) {
				try {
					activated = activate.manual(model, editTextRegCode.getText()
							.toString());
				} catch (ActivationFaildExeption e) {
					e.printStackTrace();
					error = e;
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			try {
				// Outcomes are handled in order: success, then a thrown exception, then the
				// server's response message.
				super.onPostExecute(null);
				progressBar.setVisibility(View.GONE);

				if (activated) {

					UITools.AlertToastInfo(_context,
							_context.getString(R.string.activation_success));

					activated = true;
					// Keeps the ID that succeeded so getProductID returns it after dismissal.
					productID = editTextPID.getText().toString();
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(_context);
					// Clears any earlier client activation choice now that a real activation
					// exists.
					preferences.edit().putBoolean(CLIENT_ACTIVATION, false).commit();

					dismiss();

				} else if (error != null) {
					UITools.AlertToastInfo(_context, error.getMessage());
					// A missing product ID sends focus to the ID field; other failures in manual
					// mode send it to the registration code field.
					if (error instanceof ActivationNoPidFaildExeption)
						editTextPID.requestFocus();
					else if (radioManualy.isChecked())
						editTextRegCode.requestFocus();
				} else {

					// Messages are matched exactly or by prefix, e.g. "Incompatible model 3" takes
					// the third branch; only the first two mark the ID field red.
					if (activate.getRespnseMessage().equals("No such product ID")) {

						UITools.AlertToastError(_context, _context
								.getString(R.string.activation_failed_)
								+ ": "
								+ _context.getString(R.string.no_such_product_id));
						editTextPID.setBackgroundColor(Color.RED);
						editTextPID.requestFocus();
					} else if (activate.getRespnseMessage().equals("No licenses left")) {

						UITools.AlertToastError(_context, _context
								.getString(R.string.activation_failed_)
								+ ": "
								+ _context.getString(R.string.no_license_left));
						editTextPID.setBackgroundColor(Color.RED);
						editTextPID.requestFocus();
					} else if (activate.getRespnseMessage().startsWith("Incompatible model")) {

						UITools.AlertToastError(_context, _context
								.getString(R.string.activation_failed_)
								+ ": "
								+ _context.getString(R.string.wrong_product_id_type));
					} else if (activate.getRespnseMessage().startsWith("Expiry date")) {
						UITools.AlertToastError(_context, _context
								.getString(R.string.activation_failed_)
								+ ": "
								+ _context.getString(R.string.activation_expired));
					} else {
						UITools.AlertToastError(_context,
								_context.getString(R.string.activation_failed_));
					}
				}
			} catch (Exception e) {
				log.error("", e);
			}

		}
	}

	public void setClientActivationOption(boolean clientActivationOption) {
		this.clientActivationAvalible = clientActivationOption;
	}

	public void setInfoStr(String infoStr) {
		this.infoStr = infoStr;
	}
	
	/**
	 * Any exception from the check is logged and reported as not activated.
	 */
	public  boolean isActivated() {

		try {
			return activate.isActivate(model);
		} catch (Exception e) {
			log.error("", e);
			return false;
		}

	};

	/**
	 * Unlike isActivated, failures propagate to the caller.
	 */
	public int getDaysLeft() throws ActivationFaildExeption {

		return activate.daysLeftToExp(model);
	};
	/**
	 * Replaces the server and MAC helpers with context-only instances and builds an Activate from
	 * them and the existing file and device-info helpers.
	 */
	private Activate getActivate() {

		androidAskServer = new AndroidAskServer(_context);
		androidMacAddresser = new AndroidMacAddresser(_context);

		return new Activate(androidAskServer, androidFileRW, androidMacAddresser,
				androidDeviceInfoProducer);

	}

	/**
	 * Silent attempt using productID: failures are only logged, and the dialog is dismissed
	 * whatever the outcome.
	 */
	private class ActivateOverInternet extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {

			try {
				activated = activate.overInternt(model, productID);
			} catch (ActivationFaildExeption e) {
				log.error(e.getMessage() );

			}
			return null;
		};

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			dismiss();

		};

	}

	/**
	 * Also pre-fills the product ID field, so it must be set before onCreate runs.
	 */
	public	 void setProductID(String productID) {

		this.productID = productID;
	};

	public	 String getProductID() {

		return productID;
	};

	/**
	 * An empty string is ignored and logged; the new URI reaches Activate only when onCreate
	 * rebuilds it.
	 */
	public  void setUriStr(String uriStr) {

		if (!uriStr.isEmpty()) {
			this.uriStr = uriStr;
			androidAskServer = new AndroidAskServer(_context, uriStr);
		} else {
			log.error("you send an empty uri string");

		}
	};

	/**
	 * An empty string is ignored and logged; like the URI, it reaches Activate only when onCreate
	 * rebuilds it.
	 */
	public	 void setStogrageDir(String stogrageDir) {

		if (!stogrageDir.isEmpty()) {
			this.stogrageDir = stogrageDir;
			androidFileRW = new AndroidFileRW(_context, stogrageDir);
		} else {
			log.error("you send an empty stogrageDir string");

		}

	};

	/**
	 * Shown in the info text view during onCreate, so later changes do not update an already built
	 * dialog.
	 */
	public	 void setInfoLink(String infoLink) {

		this.infoLink = infoLink;
	};

	/**
	 * Delegates to Activate for the current model's features.
	 */
	public	 int getFeatures() {

		return activate.getFeatures();
	};

	public	 int getCustomersCount() {

		return activate.getCustomersCount();
	};

	/**
	 * Read only in onCreate, so it must be set before the dialog is first shown.
	 */
	public void setAllwayShowDialog(boolean b) {

		this.allwayShowDialog = b;
	};

}
