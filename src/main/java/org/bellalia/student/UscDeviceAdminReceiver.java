/*
 * Device admin receiver adding nothing to UscDeviceAdminBase.
 */
package org.bellalia.student;

public class UscDeviceAdminReceiver extends UscDeviceAdminBase {

}
