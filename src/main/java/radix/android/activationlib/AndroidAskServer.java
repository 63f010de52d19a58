package radix.android.activationlib;

import com.radix.activation.AskServer;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Asks the licence server the setting activation_server_uri names (or the uri given), else the
 * product's licensing server.
 */
public class AndroidAskServer extends AskServer {
	static final String DEFAULT_URI = "http://register.licensing.example/activate";

	public AndroidAskServer(Context context) {
		super(PreferenceManager.getDefaultSharedPreferences(context).getString("activation_server_uri", DEFAULT_URI));
	}

	public AndroidAskServer(Context context, String uri) {
		this(context);
		if (!uri.isEmpty()) {
			this.uri = uri;
		}
	}
}
