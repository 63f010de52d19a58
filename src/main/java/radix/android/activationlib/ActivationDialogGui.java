package radix.android.activationlib;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The activation dialog for this app's product model, always shown, offering client activation
 * where asked; it starts with the product id of the pid setting.
 */
public class ActivationDialogGui extends ActivationDialog {

	public ActivationDialogGui(Context context, int theme, boolean clientActivation) {
		super(context, theme, AndroidActivate.defaultStorageDir(context), AndroidActivationManager.get().getModel(),
				PreferenceManager.getDefaultSharedPreferences(context).getString("pid", ""), true, clientActivation);
		setProductID(PreferenceManager.getDefaultSharedPreferences(context).getString("pid", ""));
	}
}
