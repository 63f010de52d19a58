/*
 * Builds and shows a cancelable yes/no dialog whose two buttons run optional callbacks.
 */
package org.bellalia.common.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.bellalia.common.R;

public class AlertDialogs {
	
	/**
	 * Either runnable may be null, in which case that button only closes the dialog. The dialog is
	 * already showing when it is returned, so the caller can dismiss it later.
	 */
	public static AlertDialog showYesNoDialog(String dialogMsg, Activity activity,
			final Runnable yesRuunable, final Runnable noRuunable) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
		        	// The callback runs first and the dialog is dismissed after it returns.
		        	if (yesRuunable!=null) {
			        	yesRuunable.run();
		        	}
		            dialog.dismiss();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
		        	if (noRuunable!=null) {
		        		noRuunable.run();
		        	}
		            dialog.dismiss();
		            break;
		        }
		    }
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		// Cancelling with the back key runs neither runnable, since only button clicks reach the
		// listener.
		AlertDialog dialog = builder.setMessage(dialogMsg)
		    .setPositiveButton(R.string.yes, dialogClickListener)
		    .setCancelable(true)
		    .setNegativeButton(R.string.no, dialogClickListener)
		    .create();
		dialog.show();
		return dialog;
	}

}
