package com.bellalia.scmanager;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.bellalia.commons.tools.UscObservable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;

/**
 * The client of the system-signed manager app's service, which does for this app what only a
 * system app may. Each call is one transaction to the bound service; onServiceConnected tells when
 * it is bound.
 */
public class SCManagerClient {
	static Logger log = LoggerFactory.getLogger(SCManagerClient.class);
	static final String PACKAGE = "com.bellalia.scmanager";
	static final String SERVICE = "com.bellalia.scmanager.SCManagerService";

	static final int RUN_PROCESS = IBinder.FIRST_CALL_TRANSACTION;
	static final int GET_RUNNING_TASKS = RUN_PROCESS + 1;
	static final int SET_COMPONENT_ENABLED = RUN_PROCESS + 2;
	static final int SET_USER_RESTRICTION = RUN_PROCESS + 3;
	static final int SET_APPLICATION_RESTRICTIONS = RUN_PROCESS + 4;
	static final int REMOVE_RECENTS = RUN_PROCESS + 5;
	static final int UNINSTALL_PACKAGE = RUN_PROCESS + 6;
	static final int REGISTER_DEVICE_ADMIN = RUN_PROCESS + 7;
	static final int ALLOW_MEDIA_PROJECTION = RUN_PROCESS + 8;
	static final int RESET_PASSWORD = RUN_PROCESS + 9;

	private static final SCManagerClient INSTANCE = new SCManagerClient();

	public UscObservable onServiceConnected = new UscObservable();
	private Context context;
	private IBinder service;
	private final ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			service = binder;
			onServiceConnected.notifyObservers();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	};

	public static SCManagerClient get() {
		return INSTANCE;
	}

	public String getSCManagerPkgName(Context context) {
		return PACKAGE;
	}

	/** The manager app's version, or -1 where it is not installed. */
	public int getSCManagerVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(PACKAGE, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		boolean bound = this.context.bindService(new Intent().setComponent(new ComponentName(PACKAGE, SERVICE)), connection,
				Context.BIND_AUTO_CREATE);
		log.info("manager service " + (bound ? "binding" : "not there"));
	}

	public void stop(Context context) {
		if (this.context != null) {
			this.context.unbindService(connection);
			service = null;
		}
	}

	private Parcel call(int code, Parcel data) throws RemoteException {
		if (service == null) {
			data.recycle();
			throw new RemoteException("the manager service is not bound");
		}
		Parcel reply = Parcel.obtain();
		try {
			service.transact(code, data, reply, 0);
		} finally {
			data.recycle();
		}
		return reply;
	}

	public int runProcessSync(String[] command) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeStringArray(command);
		Parcel reply = call(RUN_PROCESS, data);
		int exitCode = reply.readInt();
		reply.recycle();
		return exitCode;
	}

	public List<ActivityManager.RunningTaskInfo> getRunningTasks() throws RemoteException {
		Parcel reply = call(GET_RUNNING_TASKS, Parcel.obtain());
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		reply.readTypedList(tasks, ActivityManager.RunningTaskInfo.CREATOR);
		reply.recycle();
		return tasks;
	}

	public void setComponentEnabledSetting(String packageName, String className, int state, int flags) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeString(packageName);
		data.writeString(className);
		data.writeInt(state);
		data.writeInt(flags);
		call(SET_COMPONENT_ENABLED, data).recycle();
	}

	public void setUserRestriction(Context context, int userId, String restriction, boolean set) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeInt(userId);
		data.writeString(restriction);
		data.writeInt(set ? 1 : 0);
		call(SET_USER_RESTRICTION, data).recycle();
	}

	public void setApplicationRestrictions(String packageName, Bundle restrictions, UserHandle user) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeString(packageName);
		data.writeBundle(restrictions);
		data.writeParcelable(user, 0);
		call(SET_APPLICATION_RESTRICTIONS, data).recycle();
	}

	public void removeRecents() {
		try {
			call(REMOVE_RECENTS, Parcel.obtain()).recycle();
		} catch (RemoteException e) {
			log.error("", e);
		}
	}

	public void uninstallPackage(Context context, String packageName) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeString(packageName);
		call(UNINSTALL_PACKAGE, data).recycle();
	}

	public void registereDeviceAdmin(String packageName, String receiverClass) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeString(packageName);
		data.writeString(receiverClass);
		call(REGISTER_DEVICE_ADMIN, data).recycle();
	}

	public void appOpsSetModeALlowMediaProjection(Context context) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeString(context.getPackageName());
		call(ALLOW_MEDIA_PROJECTION, data).recycle();
	}

	public boolean resetPasswordWithToken(Context context, String password, byte[] token, int flags) throws RemoteException {
		Parcel data = Parcel.obtain();
		data.writeString(context.getPackageName());
		data.writeString(password);
		data.writeByteArray(token);
		data.writeInt(flags);
		Parcel reply = call(RESET_PASSWORD, data);
		boolean done = reply.readInt() != 0;
		reply.recycle();
		return done;
	}

	/** The password reset token made from an id: its SHA-256, 32 bytes as Android asks. */
	public byte[] getTokenBytesFromID(String id) throws Exception {
		return MessageDigest.getInstance("SHA-256").digest(id.getBytes("UTF-8"));
	}

	public UserHandle getUserForSerialNumber(long serialNumber) {
		return ((UserManager) context.getSystemService(Context.USER_SERVICE)).getUserForSerialNumber(serialNumber);
	}
}
