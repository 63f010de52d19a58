package radix.android.activationlib;

import com.radix.activation.DeviceInfoProducer;

import android.os.Build;

/**
 * Maker, model and Android version of the device.
 */
public class AndroidDeviceInfoProducer extends DeviceInfoProducer {

	@Override
	public String getDeviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + " Android " + Build.VERSION.RELEASE;
	}
}
