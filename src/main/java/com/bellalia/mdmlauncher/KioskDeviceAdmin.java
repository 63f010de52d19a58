package com.bellalia.mdmlauncher;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin of a local (stand-alone) kiosk.
 */
public class KioskDeviceAdmin extends DeviceAdminReceiver {
}
