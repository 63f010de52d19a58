package com.bellalia.scmanager;

import java.util.List;

import org.bellalia.common.tools.android.ProcessTools;

import android.app.ActivityManager;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.UserHandle;

/**
 * Stand-in for the system-signed manager app's service, which is another product installed on
 * managed devices. It answers SCManagerClient's transactions by doing the work with the platform's
 * own calls; where this device does not let it (it is not signed by the platform here), the call
 * fails as the real one would on such a device.
 */
public class SCManagerService extends Service {

	private final Binder binder = new Binder() {
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
			Context context = SCManagerService.this;
			try {
				switch (code) {
				case SCManagerClient.RUN_PROCESS:
					reply.writeInt(ProcessTools.runAsRootSync(data.createStringArray(), "manager").exitCode);
					return true;
				case SCManagerClient.GET_RUNNING_TASKS:
					List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getRunningTasks(1);
					reply.writeTypedList(tasks);
					return true;
				case SCManagerClient.SET_COMPONENT_ENABLED:
					String packageName = data.readString();
					String className = data.readString();
					int state = data.readInt();
					int componentFlags = data.readInt();
					if (className.isEmpty()) {
						getPackageManager().setApplicationEnabledSetting(packageName, state, componentFlags);
					} else {
						getPackageManager().setComponentEnabledSetting(new ComponentName(packageName, className), state, componentFlags);
					}
					return true;
				case SCManagerClient.SET_USER_RESTRICTION:
					int userId = data.readInt();
					String restriction = data.readString();
					boolean set = data.readInt() != 0;
					ProcessTools.runAsRootSync("pm set-user-restriction --user " + userId + " " + restriction + " " + (set ? 1 : 0),
							"user restriction");
					return true;
				case SCManagerClient.SET_APPLICATION_RESTRICTIONS:
					String restricted = data.readString();
					Bundle restrictions = data.readBundle(getClassLoader());
					UserHandle user = data.readParcelable(getClassLoader());
					((DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE)).setApplicationRestrictions(null, restricted,
							restrictions);
					return true;
				case SCManagerClient.REMOVE_RECENTS:
					for (ActivityManager.AppTask task : ((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getAppTasks()) {
						task.finishAndRemoveTask();
					}
					return true;
				case SCManagerClient.UNINSTALL_PACKAGE:
					ProcessTools.runAsRootSync("pm uninstall " + data.readString(), "uninstall");
					return true;
				case SCManagerClient.REGISTER_DEVICE_ADMIN:
					String adminPackage = data.readString();
					ProcessTools.runAsRootSync("dpm set-active-admin " + adminPackage + "/" + data.readString(), "device admin");
					return true;
				case SCManagerClient.ALLOW_MEDIA_PROJECTION:
					ProcessTools.runAsRootSync("appops set " + data.readString() + " PROJECT_MEDIA allow", "media projection");
					return true;
				case SCManagerClient.RESET_PASSWORD:
					String adminOf = data.readString();
					String password = data.readString();
					byte[] token = data.createByteArray();
					int resetFlags = data.readInt();
					DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(DEVICE_POLICY_SERVICE);
					ComponentName admin = new ComponentName(adminOf, "org.bellalia.student.UscDeviceAdminReceiver");
					reply.writeInt(dpm.resetPasswordWithToken(admin, password, token, resetFlags) ? 1 : 0);
					return true;
				default:
					return false;
				}
			} catch (RuntimeException e) {
				reply.writeInt(0);
				return true;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
}
