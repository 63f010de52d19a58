package radix.android.activationlib;

import com.radix.activation.Activate;

import android.content.Context;
import android.os.Environment;

/**
 * Activate with the device's parts: the app's storage folder, the licence server setting, its MAC
 * address.
 */
public class AndroidActivate extends Activate {

	public AndroidActivate(Context context) {
		this(context, defaultStorageDir(context), "");
	}

	public AndroidActivate(Context context, String storageDir, String uri) {
		super(new AndroidAskServer(context, uri), new AndroidFileRW(context, storageDir), new AndroidMacAddresser(context),
				new AndroidDeviceInfoProducer());
	}

	/** The folder ActivationDialog keeps the activation in unless told another. */
	static String defaultStorageDir(Context context) {
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getPackageName() + "/data";
	}
}
