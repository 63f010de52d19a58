package org.bellalia.common.tools.android;

import android.content.Context;
import android.os.Bundle;

/**
 * Installs an apk file through the package installer session of DeviceAdminTools; the result
 * comes as the "device_owner_install_result" broadcast, carrying the extras given.
 */
public class PackageInstaller {

	public static void InstallPackageWithResult(Context context, String apkFile, Bundle extras) throws Exception {
		DeviceAdminTools.installPackage(context, apkFile, extras == null ? new Bundle() : extras, false);
	}
}
