package radix.android.activationlib;

import org.bellalia.common.tools.android.NetworkTools;

import com.radix.activation.MacAddresser;

import android.content.Context;

/**
 * The device's MAC address; the app may set the one to use in mac.
 */
public class AndroidMacAddresser extends MacAddresser {
	public static String mac;
	private final Context context;

	public AndroidMacAddresser(Context context) {
		this.context = context;
	}

	@Override
	public String getMacAddress() {
		return mac != null ? mac : NetworkTools.get().getMacForId(context);
	}
}
