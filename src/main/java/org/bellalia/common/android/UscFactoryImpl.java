/*
 * Supplies the student's parts on Android: a preferences adapter over the controller's app
 * context, a UDP transport, the VNC manager and a student video manager. The three teacher or
 * self-update creators throw UnsupportedOperationException, so any caller asking for them fails as
 * soon as it asks.
 */
package org.bellalia.common.android;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.SharedPrefrencesAdapter;
import org.bellalia.common.UpdaterBase;
import org.bellalia.common.UscFactory;
import org.bellalia.common.VideoManagerBase;
import org.bellalia.common.VncManagerBase;
import org.bellalia.common.net.ConnectionManagerBase;
import org.bellalia.common.net.SimpleConnectionManager;
import org.bellalia.common.net.UdpTransport;
import org.bellalia.common.net.android.UdpTransportImpl;
import org.bellalia.student.StudentVideoManager;

/**
 * What the student's controller is made of on Android.
 */
public class UscFactoryImpl extends UscFactory {
	/**
	 * Must also implement IClassConrollerAndroid, or createSharedPrefrencesAdapter fails with a
	 * ClassCastException.
	 */
	private final ClassControlerBase controller;

	public UscFactoryImpl(ClassControlerBase controller) {
		this.controller = controller;
	}

	@Override
	public SharedPrefrencesAdapter createSharedPrefrencesAdapter() {
		// Each call builds a new adapter, but every one of them reads the same default
		// preferences.
		return new SharedPrefrencesAdapterImpl(((IClassConrollerAndroid) controller).getAppContext());
	}

	/** The student app is updated by its store, not by itself. */
	@Override
	public UpdaterBase createUpdater(String updateUrl, String updateFolder) {
		throw new UnsupportedOperationException("the student app does not update itself");
	}

	/** The student is no teacher. */
	@Override
	public ConnectionManagerBase createTeacherSimpleConnectionManager(ClassControlerBase contentloader) {
		throw new UnsupportedOperationException("the student has no teacher connections");
	}

	@Override
	public UdpTransport createUdpTransport(ConnectionManagerBase connectionManager, int listenPort, int announcePort) {
		// The cast requires a SimpleConnectionManager; any other ConnectionManagerBase throws
		// ClassCastException.
		return new UdpTransportImpl((SimpleConnectionManager) connectionManager, listenPort, announcePort);
	}

	@Override
	public VncManagerBase createVncManager() {
		return VncManager.get();
	}

	@Override
	public VideoManagerBase createVideoManager() {
		// A new StudentVideoManager is made on every call.
		return new StudentVideoManager();
	}

	/** The student is no teacher. */
	@Override
	public VideoManagerBase createTeacherVideoManager() {
		throw new UnsupportedOperationException("the student has no teacher video");
	}
}
