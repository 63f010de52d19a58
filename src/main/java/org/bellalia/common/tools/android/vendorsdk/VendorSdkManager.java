package org.bellalia.common.tools.android.vendorsdk;

import org.bellalia.common.tools.android.ProcessTools;

import android.content.Context;

/**
 * The device vendor's enterprise SDK, where the device has one.
 */
public class VendorSdkManager {
	private static final VendorSdkManager INSTANCE = new VendorSdkManager();

	public VendorSdk vendorSdk;

	public static VendorSdkManager get() {
		return INSTANCE;
	}

	public void init(Context context, String deviceAdminClass) {
		vendorSdk = VendorSdk.forDevice(context, deviceAdminClass);
		ProcessTools.vendorsdk = vendorSdk != null;
	}
}
