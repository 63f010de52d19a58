package radix.android.activationlib;

import com.radix.activation.FileRW;

import android.content.Context;

/**
 * Keeps the activation state in the app's storage folder.
 */
public class AndroidFileRW extends FileRW {

	public AndroidFileRW(Context context, String dir) {
		super(dir);
	}
}
