/*
 * Shows an about dialog that fills product, company and version text set by the caller, picks an
 * icon and counter visibility from the activation model, and displays the masked product ID and
 * remaining days read from AndroidActivationManager. The setters must be called before onCreate
 * runs, because onCreate copies those fields into the views only once. One button opens the
 * activation dialog and refreshes the activation rows when it closes activated; another lists the
 * raw legal text in an alert. Three taps on the root text followed by a tap on the version notify
 * the onExit observers.
 */
package org.bellalia.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.bellalia.common.R;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.commons.tools.UscObservable;

import radix.android.activationlib.ActivationDialogGui;
import radix.android.activationlib.AndroidActivate;
import radix.android.activationlib.AndroidActivationManager;

public class AboutDialog extends Dialog implements View.OnClickListener {

	private static final String TAG = "AboutDialog";
	private ImageView ImageViewMainIcon;
	/**
	 * Expiration day counts above this value are shown as the unlimited string rather than a
	 * number: 10951 shows days_unlimited, while 10950 shows "10950".
	 */
	private static final int UNLIMITED = 10950;
	/**
	 * Static so that the static readRawTextFileAsArray can reach resources; each constructor
	 * overwrites it with the newest dialog's context.
	 */
	private static Context mContext;
	String product;
	String comp;
	private TextView textViewAboutDaysLeft;
	private TextView textViewAboutPID;
	private TextView textViewAboutClientsCount;
	String version;
	String path;
	String strUri = "";

	/**
	 * Counts taps on the root status text; onClick compares it to exactly 3.
	 */
	int TextViewRootedClicked = 0;

	private TextView textViewAboutDaysLeftLable;
	private AndroidActivate androidActivate;

	public AboutDialog(Context context) {
		super(context);
		mContext = context;
		androidActivate = new AndroidActivate(context);

	}

	public AboutDialog(Context context, int theme) {
		super(context, theme);
		mContext = context;
		androidActivate = new AndroidActivate(context);
	}

	public void setPath(String array) {
		path = array;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String s) {
		product = s;
	}

	public void setComp(String s) {
		comp = s;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String s) {
		version = s;
	}

	private String infoStr = "";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		// A value of 0 in the show_about_logo integer resource hides the OEM logo; any other value
		// leaves it as the layout defines it.
		if (mContext.getResources().getInteger(R.integer.show_about_logo) == 0) {
			findViewById(R.id.ImageViewAboutOemLogo).setVisibility(View.GONE);
		}

		ImageViewMainIcon = (ImageView) findViewById(R.id.ImageViewMainIcon);
		textViewAboutClientsCount = (TextView) findViewById(R.id.textViewAboutClientsCount);
		textViewAboutDaysLeftLable = (TextView) findViewById(R.id.textViewAboutDaysLeftLable);
		TextView textViewAboutClientsCountLable = (TextView) findViewById(R.id.textViewAboutClientsCountLable);

		// model 2: teacher
		if (AndroidActivationManager.get().getModel() == 2) {
			// For the teacher model the clients row appears only when at least one client is
			// counted; for models other than 1 and 2 neither branch runs, and the icon and counter
			// keep their layout defaults.
			ImageViewMainIcon.setImageResource(R.drawable.main_teacher_icon);
			// label +count visibility update according to clints count>0
			if (AndroidActivationManager.get().getCurrnetNumberOfClients() == 0) {

				textViewAboutClientsCountLable.setVisibility(View.GONE);
				textViewAboutClientsCount.setVisibility(View.GONE);
			} else {
				textViewAboutClientsCountLable.setVisibility(View.VISIBLE);
				textViewAboutClientsCount.setVisibility(View.VISIBLE);
			}
		}

		// model 1: student
		else if (AndroidActivationManager.get().getModel() == 1) {
			ImageViewMainIcon.setImageResource(R.drawable.main_student_icon);

			// clients counter hidden
			textViewAboutClientsCountLable.setVisibility(View.GONE);
			textViewAboutClientsCount.setVisibility(View.GONE);
		}

		// init GUI
		TextView view = (TextView) findViewById(R.id.textViewComp);
		view.setText(comp);
		view = (TextView) findViewById(R.id.textViewVersion);
		view.setText(version);
		// The version and root texts both send taps to this dialog's onClick, which tracks the
		// onExit tap sequence.
		view.setOnClickListener(this);

		// show product name
		view = (TextView) findViewById(R.id.TextViewProductName);
		view.setText(product);

		// show root access case
		view = (TextView) findViewById(R.id.TextViewRooted);
		view.setOnClickListener(this);

		if (ProcessTools.root)
			view.setText("Root access granted");
		else
			view.setText("Root access not granted");

		textViewAboutPID = (TextView) findViewById(R.id.textViewAboutProductID);
		textViewAboutDaysLeft = (TextView) findViewById(R.id.textViewAboutDaysLeft);

		// Uses textViewAboutPID, textViewAboutDaysLeft and the days label found above, so it must
		// run after those lookups.
		updateActivationData();

		Button buttonAboutActivate = (Button) findViewById(R.id.buttonAboutActivate);

		buttonAboutActivate.setText(R.string.change_pid);

		buttonAboutActivate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean student = AndroidActivationManager.get().getModel() == 1;
				// The activation dialog opens in student mode when the model is 1.
				ActivationDialogGui activationDialogGui = new ActivationDialogGui(mContext, org.bellalia.common.R.style.USCTheme_Dialog,
						student);

				activationDialogGui.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Rows are refreshed only if activation now holds; dismissing without
						// activating leaves the old values on screen.
						if (AndroidActivationManager.get().isActivated()) {
							updateActivationData();
						}
					}
				});
				activationDialogGui.show();
			}
		});

		((Button) (findViewById(R.id.buttonShowLegal))).setOnClickListener(new View.OnClickListener() {
			private AlertDialog.Builder alert;
			private AlertDialog show;

			@Override
			public void onClick(View v) {
				alert = new AlertDialog.Builder(mContext);

				alert.setTitle(R.string.license_agreement);

				ListView listView = new ListView(mContext);
				listView.setDivider(null);
				listView.setDividerHeight(0);

				// Each line of the raw legal resource becomes one list row.
				List<String> readRawTextFileAsArray = readRawTextFileAsArray(R.raw.legal);

				listView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, readRawTextFileAsArray));

				alert.setView(listView);

				// The OK listener does nothing itself; the button just closes the alert.
				alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				});
				alert.create().show();
			}
		});

	}

	/**
	 * Client activation shows a fixed string instead of the product ID and hides the days row;
	 * otherwise it shows the masked ID and the text from getExpirationDays. The clients count is
	 * refreshed for every model except 1.
	 */
	private void updateActivationData() {
		if (AndroidActivationManager.get().isClientActivation()) {
			textViewAboutPID.setText(mContext.getResources().getText(R.string.client_activation));
			// hide days and data
			textViewAboutDaysLeftLable.setVisibility(View.GONE);
			textViewAboutDaysLeft.setVisibility(View.GONE);
		} else {

			textViewAboutPID.setText(getXXXPID(getLocalProductID()));
			// show days and data
			textViewAboutDaysLeftLable.setVisibility(View.VISIBLE);
			textViewAboutDaysLeft.setVisibility(View.VISIBLE);
			textViewAboutDaysLeft.setText(getExpirationDays());
		}

		if (AndroidActivationManager.get().getModel() != 1) {
			textViewAboutDaysLeft = (TextView) findViewById(R.id.textViewAboutDaysLeft);
			textViewAboutClientsCount.setText(getClientsCount());
		}
	}

	/**
	 * Keeps the first three characters and appends -xxxx, so ABC12345 becomes ABC-xxxx; IDs of
	 * three or fewer characters and the two demo IDs are returned unchanged.
	 */
	public static String getXXXPID(String productID) {
		// for demo mode not visible
		if (productID.length() > 3 && !(StringUtils.equals(productID, "USC-STUDENT-DEMO") || StringUtils.equals(productID, "USC-TEACHER-DEMO")))
			return StringUtils.substring(productID, 0, 3) + "-xxxx";

		return productID;
	}

	/**
	 * Reads the raw resource line by line using the platform default charset, and returns null
	 * rather than a partial list if reading fails.
	 */
	public static List<String> readRawTextFileAsArray(int id) {
		InputStream inputStream = mContext.getResources().openRawResource(id);
		InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
		BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
		List<String> out = new ArrayList<>();
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				out.add(line);
			}
		} catch (IOException e) {
			return null;
		}
		return out;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.TextViewRooted) {
			TextViewRootedClicked++;
		}
		// onExit fires only on a version tap after exactly three root taps; a fourth root tap
		// moves the counter past 3, after which the sequence can no longer trigger.
		if (v.getId() == R.id.textViewVersion && TextViewRootedClicked == 3)
			onExit.notifyObservers();
	}

	public static String getLocalProductID() {
		return AndroidActivationManager.get().getActivatedPID();
	}

	/**
	 * Returns an empty string for client activation or on any exception, which is logged. When not
	 * activated it returns the expired string; otherwise it returns the day count, or the
	 * unlimited string once the count is above UNLIMITED.
	 */
	private String getExpirationDays() {
		try {
			if (AndroidActivationManager.get().isClientActivation()) {
				return "";
			}

			if (AndroidActivationManager.get().isActivated()) {
				int expirationDays = AndroidActivationManager.get().getExpirationDays();
				if (expirationDays > UNLIMITED)
					return mContext.getString(R.string.days_unlimited);
				else
					return String.valueOf(expirationDays);
			} else
				return mContext.getString(R.string.expired);
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
			return "";
		}
	}

	private String getClientsCount() {
		return String.valueOf(AndroidActivationManager.get().getCurrnetNumberOfClients());
	}

	/**
	 * Notified with no argument by the tap sequence in onClick.
	 */
	public UscObservable onExit = new UscObservable();
}
