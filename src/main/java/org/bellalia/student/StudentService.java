package org.bellalia.student;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The student's long-running service. It hands itself to the controller and keeps a handler on the
 * main thread for the controller's work; started at boot (extra bootstart), it starts the
 * controller itself, as the main screen does otherwise.
 */
public class StudentService extends Service {
	public Handler handler;
	public IStudentCallBack studentCallBack;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		StudentClassControler.get().setService(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.getBooleanExtra("bootstart", false)) {
			StudentClassControler.get().initAsyncOnce(getApplicationContext());
		}
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
