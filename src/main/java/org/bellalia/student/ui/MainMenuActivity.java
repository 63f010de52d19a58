/*
 * Main student screen. On creation it loads default preferences, checks Wi-Fi, runs the activation
 * flow, starts the student service, hands itself to the class controller and wires the buttons for
 * chat, quiz, whiteboard, file sending, hand raising, log dumping and about. The class selector
 * button's enabled state is worked out from the lock_on_teacher preference, the release flag, the
 * connection state, the discovery port and the time since the last connection, and it is rechecked
 * when preferences or the connection change. A successful activation, whether found at once,
 * reached by the auto-activator thread or confirmed in the dialog, leads to
 * doAfterActivationInstall, which stores boot and notification defaults and, with root, installs
 * VNC. Observers added to the shared singletons are removed in onDestroy, and exitStudent stops
 * the controller's daemons and the service before killing the process.
 */
package org.bellalia.student.ui;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.android.ClassControllerHelper;
import org.bellalia.common.android.SharedPrefrencesAdapterImpl;
import org.bellalia.common.android.VncManager;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.commands.CommandReleaseStudent;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.ui.AboutDialog;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.StudentService;
import org.bellalia.student.ThumbnailsEngine;

import radix.android.activationlib.ActivationDialog;
import radix.android.activationlib.AndroidActivationManager;
import radix.android.activationlib.AndroidAskServer;
import radix.android.activationlib.AndroidFileRW;
import radix.android.activationlib.AndroidMacAddresser;
import radix.android.tools.UITools;

public class MainMenuActivity extends FragmentActivity {
	/**
	 * Model number given to the activation dialog in checkForActivation.
	 */
	public static final int MODEL = 1;
	static Logger log = LoggerFactory.getLogger(MainMenuActivity.class);

	/**
	 * Request code checked in onActivityResult; for this code, any result other than RESULT_OK
	 * exits the app.
	 */
	int ACTIVATION_RESULT = 11;
	private ActivationDialog activationDialog;
	/**
	 * Set from the activation dialog during checkForActivation, or later by the auto-activator
	 * thread; onCreate runs doAfterActivationInstall at its end only if this is already true by
	 * then.
	 */
	private boolean activated;
	/**
	 * Its enabled state is written by checkIfSelectTeacherEnabled, by the preference observer and
	 * by its own click handler; it is null until onCreate finds it in the layout.
	 */
	private Button buttonClassSelector;
	/** Added to the singletons' notices while this screen is created, taken off in onDestroy. */
	private Observer initDoneObserver, vncDoneObserver;

	/**
	 * Compares the changed preference key, ignoring case, with two key names, and only ever
	 * enables the selector button, never disables it. A changed discovery port enables it when
	 * lock_on_teacher is on and the port reads 0; a changed lock_on_teacher enables it when the
	 * lock now reads off.
	 */
	private Observer onSharedPreferenceChanged = new Observer() {

		@Override
		public void update(Observable arg0, Object arg) {

			if (arg.toString().equalsIgnoreCase(
					"prefrence_class_local_discovery_port")) {
				int localDiscoveryPort = StudentClassControler.get().sharedPrefrencesAdapter
						.getInt("prefrence_class_local_discovery_port",
								0);

				if (Boolean.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
						.getBoolean(
								"lock_on_teacher",
								true)) && localDiscoveryPort == 0) {
					buttonClassSelector.setEnabled(true);
				}

			} else if (arg.toString().equalsIgnoreCase(
					"lock_on_teacher")) {
				if (!(Boolean.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
						.getBoolean(
								"lock_on_teacher",
								true)))) {
					buttonClassSelector.setEnabled(true);
				}
			}
		}
	};

	/**
	 * Decides in this order: lock off or student released enables; connected to a teacher
	 * disables; discovery port 0 enables; otherwise the time since the last connection decides.
	 * With a session timeout of 60, a diff of 30 disables, while a diff of 90 or of 0 enables. Any
	 * exception is logged and leaves the button as it was.
	 */
	private void checkIfSelectTeacherEnabled() {
		try {
			Boolean lockOnTeacher = Boolean
					.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
							.getBoolean(
									"lock_on_teacher",
									true));
			if (!lockOnTeacher || CommandReleaseStudent.released) {
				buttonClassSelector.setEnabled(true);
				return;
			}

			if (StudentClassControler.get().isConnectedToATeacher()) {

				// Reached only with lockOnTeacher true, because the check above returned
				// otherwise, so a locked student who is connected gets the button disabled.
				if (lockOnTeacher) {
					buttonClassSelector.setEnabled(false);
				} else {
					buttonClassSelector.setEnabled(true);
				}
			} else {
				int localDiscoveryPort = StudentClassControler.get().sharedPrefrencesAdapter
						.getInt("prefrence_class_local_discovery_port",
								0);
				if (localDiscoveryPort == 0) {// not engaged for discovery
					buttonClassSelector.setEnabled(true);
					return;
				}

				// This diff is compared with ThumbnailsEngine's session timeout preference, and a
				// diff of 0 is handled like one past the timeout.
				int lastConnectedDiff = StudentClassControler.get()
						.getLastConnectedDiff();

				// still within the session timeout of the last connection
				if (lastConnectedDiff == 0
						|| lastConnectedDiff > ThumbnailsEngine.get().prefrence_session_timeout) {
					buttonClassSelector.setEnabled(true);
				} else {
					buttonClassSelector.setEnabled(false);
				}

			}

		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * The recheck is posted with runOnUiThread because Android views may only be touched on the
	 * main thread, and this notice can come from elsewhere.
	 */
	private Observer onConnectedChanged = new Observer() {

		@Override
		public void update(Observable arg0, Object arg) {
			MainMenuActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					checkIfSelectTeacherEnabled();
				}
			});
		}
	};

	// you must be activated to reach this
	private void doAfterActivationInstall() {
		// Written with commit, which stores the value synchronously before the next step runs.
		PreferenceManager
				.getDefaultSharedPreferences(this)
				.edit()
				.putBoolean("start_on_boot", true)
				.commit();

		try {
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			// Sets the default only when the key is absent, so a value already chosen, true or
			// false, is kept.
			if (!sp.contains("preference_show_notification_icon")) {
				StudentClassControler.get().sharedPrefrencesAdapter
						.putBoolean(
								"preference_show_notification_icon",
								true);// default
			}
		} catch (Exception e) {
			log.error("", e);
		}

		doVncManagerStuff();

	}

	/**
	 * Does nothing without root. It shows a progress dialog only if VNC is not yet installed, then
	 * registers a done observer, and only after that starts the install.
	 */
	private void doVncManagerStuff() {
		if (!ProcessTools.root) {
			return;
		}

		if (!VncManager.get().isInstalled(MainMenuActivity.this)) {
			VncManager.get()
					.showProgressDialog(
							MainMenuActivity.this,
							getString(R.string.loading_please_wait),
							360000);
		}
		// Kept in vncDoneObserver so that onDestroy can remove it; on each notice it stops the
		// progress dialog, and if the argument is an Exception it shows it as an error toast on
		// the UI thread.
		VncManager.get().onDoneInitializing.addObserver(vncDoneObserver = new Observer() {

			@Override
			public void update(Observable arg0, final Object arg1) {
				VncManager.get().stopProgressDialog();
				if (arg1 instanceof Exception) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Exception e = (Exception) arg1;
							UITools.AlertToastError(MainMenuActivity.this, e);
						}
					});
				}
			}
		});
		VncManager.get().installWithProgress(
				StudentClassControler.get(), MainMenuActivity.this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			// Default preference values are loaded first so that the reads below find them; a
			// failure is only logged and startup goes on.
			SharedPrefrencesAdapterImpl.setDefaultPrefs(MainMenuActivity.this.getApplicationContext(), false,
					PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext()));
		} catch (Exception e) {
			log.error("", e);
		}

		// If the Wi-Fi check fails, onCreate stops here: no activation check, service start,
		// layout or button wiring takes place.
		if (!ClassControllerHelper.verifyWifi(MainMenuActivity.this,
				StudentClassControler.get().getService())) {
			return;
		}

		
		// Sets activated synchronously when the dialog reports an existing activation, which the
		// check at the end of onCreate relies on.
		checkForActivation();

		// Starts StudentService with bootstart set to false; the returned component name is kept
		// in myService.
		Intent myIntent = new Intent(MainMenuActivity.this, StudentService.class);
		myIntent.putExtra("bootstart", false);
		myService = startService(myIntent);

		
		// The controller is given this activity before its asynchronous init is started below.
		StudentClassControler.get().setActivity(MainMenuActivity.this);

		setContentView(R.layout.activity_main_menu);

		// Kept in initDoneObserver for removal in onDestroy; when init finishes, it sets the title
		// again on the UI thread and adds ( User mode ) when ProcessTools.root is false.
		StudentClassControler.get().onInitDone.addObserver(initDoneObserver = new Observer() {
			@Override
			public void update(Observable arg0, Object arg1) {

				MainMenuActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							if (!ProcessTools.root)
							{
								setTitle(getString(R.string.student_app_name)+" ( User mode )");
							}
							else
							{
								setTitle(getString(R.string.student_app_name));
							}
						} catch (Exception e) {
							log.error("", e);
						}

					}
				});

			}
		});

		StudentClassControler.get().initAsyncOnce(MainMenuActivity.this.getApplicationContext());

		findViewById(R.id.buttonExit).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						exitStudent();
					}
				});
		// Must be assigned before the observers that touch it are registered and before
		// checkIfSelectTeacherEnabled runs.
		buttonClassSelector = (Button) findViewById(R.id.buttonClassSelector);
		StudentClassControler.get().sharedPrefrencesAdapter.OnSharedPreferenceChanged
				.addObserver(this.onSharedPreferenceChanged);
		ThumbnailsEngine.get().onConnectedChanged
				.addObserver(this.onConnectedChanged);
		// With lock_on_teacher on and a teacher connected, a click only disables the button;
		// otherwise it opens ClassSelectorLayout.
		buttonClassSelector.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Boolean lockOnTeacher = Boolean
						.valueOf(StudentClassControler.get().sharedPrefrencesAdapter
								.getBoolean(
										"lock_on_teacher",
										true));
				if (lockOnTeacher
						&& StudentClassControler.get()
								.isConnectedToATeacher()) {// already connected
															// to a teacher
					buttonClassSelector.setEnabled(false);
				} else {
					Intent intent = new Intent(MainMenuActivity.this,
							ClassSelectorLayout.class);
					startActivity(intent);
				}

			}
		});

		// Sets the starting state; later changes arrive through the two observers registered
		// above.
		checkIfSelectTeacherEnabled();
		findViewById(R.id.buttonChat).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MainMenuActivity.this,
								ChatActivity.class);
						startActivity(intent);

					}
				});

		findViewById(R.id.buttonQuiz).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MainMenuActivity.this,
								QuizActivity.class);
						startActivity(intent);

					}
				});

		findViewById(R.id.buttonWB).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MainMenuActivity.this,
								WBStudentActivity.class);
						startActivity(intent);

					}
				});

		// Raise hand sends CommandHandRaise built with no argument to the current teacher, and
		// hand down sends it built with false.
		findViewById(R.id.buttonRaiseHand).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						StudentClassControler.get().sendToCurrentTeacher(
								new CommandHandRaise());
					}
				});

		findViewById(R.id.buttonHandDown).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						StudentClassControler.get().sendToCurrentTeacher(
								new CommandHandRaise(false));
					}
				});

		findViewById(R.id.buttonSendFile).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(MainMenuActivity.this,
								FileDistributeActivity.class);
						startActivity(intent);
					}
				});

		findViewById(R.id.buttonDumpLog).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							// The name holds the current time in milliseconds, so each press
							// writes a new file such as /sdcard/<millis>_log.log; logcat -d dumps
							// the current buffer and exits, -f writes it to that file, and errors
							// are only logged.
							String logFilePath = "/sdcard/"
									+ System.currentTimeMillis() + "_log.log";
							ProcessTools.runNoRootsync(
									"logcat -d -f " + logFilePath, "dump log");
						} catch (Exception e) {
							log.error("", e);
						}

					}
				});

		findViewById(R.id.buttonAbout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {

						AboutDialog abtDialog = new AboutDialog(
								MainMenuActivity.this);
						// The dialog's exit notice shuts the whole app down through exitStudent.
						abtDialog.onExit.addObserver(new Observer() {

							@Override
							public void update(Observable arg0, Object arg1) {
								exitStudent();

							}
						});

						abtDialog
								.setComp(getString(R.string.company_name));
						abtDialog
								.setProduct(getString(R.string.student_app_name));
						// Shown as the version when the package info lookup fails.
						String versionName="0.0.0.0";
						try {
							versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
						} catch (PackageManager.NameNotFoundException e) {
							log.error("",e);
						}
						abtDialog.setVersion(versionName);
						abtDialog.setTitle(getString(R.string.about_title));

						// Same data directory that checkForActivation gives to the activation
						// dialog.
						abtDialog.setPath(Environment
								.getExternalStorageDirectory()
								.getAbsolutePath()
								+ "/"
								+ getPackageName() + "/data");
						abtDialog.show();

					}
				});

		// The title is also set here, because the init observer above only updates it once init
		// completes.
		if (!ProcessTools.root)
		{
			setTitle(getString(R.string.student_app_name)+" ( User mode )");
		}
		else
		{
			setTitle(getString(R.string.student_app_name));
		}

		// Only the synchronous result counts here; the auto-activator thread and the dialog's
		// dismiss listener call doAfterActivationInstall on their own.
		if (activated) {
			doAfterActivationInstall();
		}

	}

	AndroidMacAddresser androidMacAddresser;
	AndroidAskServer androidAskServer;
	AndroidFileRW androidFileRW;

	/**
	 * Builds and configures the activation dialog and reads whether it is already activated; if
	 * not, it either starts the auto-activator or shows the dialog.
	 */
	private void checkForActivation() {

		activationDialog = new ActivationDialog(this, R.style.USCTheme_Dialog);
		activationDialog.setModel(MODEL);

		String stograge = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + getPackageName() + "/data";
		activationDialog.setStogrageDir(stograge);

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// The stored product ID is used, and the demo ID replaces it when the key is missing or
		// stored empty, since StringUtils.isEmpty is true for both null and an empty string.
		String pid =sp.getString("pid", "USC-STUDENT-DEMO");
		if (StringUtils.isEmpty(pid))
		{
			pid="USC-STUDENT-DEMO";
		}
		activationDialog.setProductID(pid);
		activationDialog.setInfoStr("");
		activationDialog.setInfoLink(getString(R.string.registration_site_info));
		activated = activationDialog.isActivated();
		if (activated == false){
			// With auto_activate on, activation is tried on a named daemon thread, and the outcome
			// is then handled on the UI thread: failure shows the dialog, and success runs the
			// post-activation setup. If checkOrActivate throws, activated stays false and the
			// dialog is shown.
			boolean chkAutoActivate = sp.getBoolean("auto_activate", false);
			if(chkAutoActivate){
				final String productID = pid;
				Thread th = new Thread(new Runnable() {
		            public void run() {
		            	try {
		            		activated = AndroidActivationManager.get().checkOrActivate(
									productID);
		            	} catch (Exception exc){
		                	log.error("", exc);
		                }
		            	try {
		            		runOnUiThread(new Runnable() {
								@Override
								public void run() {
									try {
										if (!activated) {
											handleActivation();
										} else {

											try {
												doAfterActivationInstall();
											} catch (Exception e) {
												log.error("", e);
												UITools.AlertToastError(
														MainMenuActivity.this, e);
											}

										}
									} catch (Exception e) {
										log.error("", e);
									}
									
								}
							});
		            		
		            	} catch (Exception exc){
		                	log.error("", exc);
		                }
		            }
		        });
		        th.setName("auto activator");
		        th.setDaemon(true);
		        th.start();
			} else{
				handleActivation();
			}
		} 

	}
	
	
	/**
	 * Shows the dialog only when not activated, then attaches listeners. A dismissal that is not a
	 * cancel and leaves the dialog activated stores the dialog's product ID under pid and runs the
	 * post-activation setup.
	 */
	private void handleActivation(){
		if (activated == false) {
			activationDialog.show();
		}
		activationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface arg0) {
				if (!activationDialog.canceled
						&& activationDialog.isActivated()) {
					PreferenceManager
							.getDefaultSharedPreferences(
									getApplicationContext())
							.edit()
							.putString(
									"pid",
									activationDialog
											.getProductID())
							.commit();

					try {
						doAfterActivationInstall();
					} catch (Exception e) {
						log.error("", e);
						UITools.AlertToastError(MainMenuActivity.this,
								e);
					}
				}

			}
		});

		// Cancelling exits the whole app rather than only closing the dialog.
		activationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() { // click
																		// back
																		// button

			@Override
			public void onCancel(DialogInterface dialog) {
				exitStudent();

			}
		});
	}

	private void openSettings() {
		Intent intent = new Intent(MainMenuActivity.this,
				SettingsAcitivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent dataResult) {
		super.onActivityResult(requestCode, resultCode, dataResult);
		if (requestCode == ACTIVATION_RESULT )
		{
			if (resultCode != RESULT_OK) {
				exitStudent(); // kill the app
			}

		}
	}






	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main_menu, menu);
		return true;
	}

	/**
	 * The order matters: the controller's daemons and the service are stopped and the activity is
	 * finished before the process is killed, since nothing runs after killProcess.
	 */
	private void exitStudent() {
		StudentClassControler.get().stopDeamons();
		StudentClassControler.get().getService().stopSelf();
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	ComponentName mDeviceAdminSample;
	private ComponentName myService;

	

	@Override
	protected void onDestroy() {
		// The singletons outlive this activity, so their observers are removed here; an observer
		// left in place would keep this activity alive and touch its views after destruction.
		StudentClassControler.get().sharedPrefrencesAdapter.OnSharedPreferenceChanged
				.deleteObserver(this.onSharedPreferenceChanged);
		ThumbnailsEngine.get().onConnectedChanged
				.deleteObserver(this.onConnectedChanged);
		StudentClassControler.get().onInitDone.deleteObserver(initDoneObserver);
		VncManager.get().onDoneInitializing.deleteObserver(vncDoneObserver);
		super.onDestroy();
	}

}
