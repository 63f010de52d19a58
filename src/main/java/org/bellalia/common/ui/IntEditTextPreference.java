package org.bellalia.common.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.Button;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * EditTextPreference that stores its value as an int and reads it back as text.
 */
@SuppressWarnings("deprecation")
public class IntEditTextPreference extends EditTextPreference {
	static Logger log = LoggerFactory.getLogger(IntEditTextPreference.class);

	public IntEditTextPreference(Context context) {
		super(context);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public IntEditTextPreference(Context context, AttributeSet attrs, int defstyle) {
		super(context, attrs, defstyle);
	}

	/**
	 * With nothing stored, this yields "-1".
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		// defaultReturnValue is thrown out because this preference doesn't hold a string
		return String.valueOf(getPersistedInt(-1));
	}

	@Override
	protected boolean persistString(String value) {
		try {
			int persisitingInt = Integer.parseInt(value);
			return persistInt(persisitingInt);
		} catch (NumberFormatException nfe) {
			// This should never happen because we check in onEditTextChanged that the text box
			// holds a valid integer before enabling the OK button.
			log.error("", nfe);
			return false;
		}
	}

	/**
	 * Enables OK only when the text parses as an int. Does nothing if the dialog is not an
	 * AlertDialog.
	 */
	protected void onEditTextChanged() {
		boolean okToSave = onCheckValue(getEditText().getText().toString());
		Dialog prefDialog = getDialog();
		if (prefDialog instanceof AlertDialog) {
			AlertDialog alertDialog = (AlertDialog) prefDialog;
			Button okButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
			okButton.setEnabled(okToSave);
		}
	}

	/**
	 * Rejects blank text and anything Integer.parseInt refuses, including " 5" (trim is only used
	 * for the blank check) and "2147483648", which is out of int range.
	 */
	protected boolean onCheckValue(String val) {
		boolean rslt = true;
		if (val.trim().equals("")) {
			// Don't allow empty strings
			rslt = false;

		} else {
			// Make sure the string represents a valid int
			try {
				Integer.parseInt(val);

			} catch (NumberFormatException nfe) {
				rslt = false;
				log.error("", nfe);
			}
		}
		return rslt;

	}

	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);

		// Remove any previous watchers (controls may get recycled for different
		// preferences in the list) then add a watcher so that we can enable/disable the
		// OK button depending on what the user types
		getEditText().removeTextChangedListener(m_watcher);
		getEditText().addTextChangedListener(m_watcher);
		// Validates the initial text right away so OK starts in the correct state.
		onEditTextChanged();
	}

	private class EditTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable e) {
			onEditTextChanged();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

	}

	/**
	 * A single instance, so removeTextChangedListener in showDialog finds the watcher added
	 * earlier.
	 */
	EditTextWatcher m_watcher = new EditTextWatcher();

}
