/*
 * Runs the student app's main screen. On API 26 and up, setup waits for the phone-state
 * permission, then `_onCreate` checks Wi-Fi and activation, starts StudentService and shows a
 * two-page ViewPager: page 0 is the button panel, page 1 is the action fragment for chat and quiz.
 * Setup adds observers to the controller's init-done notice, the quiz and chat notices and the
 * root-init notice, and `onDestroy` removes them. A denied permission, a failed activation or the
 * About dialog's exit stops the controller's daemons and the service, then kills the process.
 */
package org.bellalia.student.ui;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellalia.samsung.scmanager.KnoxManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ChatManager;
import org.bellalia.common.android.ClassControllerHelper;
import org.bellalia.common.android.SharedPrefrencesAdapterImpl;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.tools.android.NetworkTools;
import org.bellalia.common.tools.android.PasswordDialog;
import org.bellalia.common.tools.android.PermissionTools;
import org.bellalia.common.tools.android.ProcessTools;
import org.bellalia.common.ui.AboutDialog;
import org.bellalia.commontools.ui.userprofile.UserProfileActivity;
import org.bellalia.student.QuizManager;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.StudentService;
import org.bellalia.student.ThumbnailsEngine;
import org.bellalia.student.UscDeviceAdminReceiver;
import org.bellalia.student.qr.QRActivity;

import radix.android.activationlib.ActivationDialog;
import radix.android.activationlib.ActivationDialogGui;
import radix.android.activationlib.AndroidActivationManager;
import radix.android.activationlib.AndroidMacAddresser;
import radix.android.tools.UITools;

public class MainActivity extends AppCompatActivity {
	ComponentName mDeviceAdminSample;

	/**
	 * Request code for the phone-state prompt in `onCreate`. `onRequestPermissionsResult` matches
	 * it to either resume setup or exit.
	 */
	private static final int READ_PHONE_STATE_PERMISSION_REQUEST = 20; 

	/**
	 * Passed as the model argument when `_onCreate` initialises the activation manager.
	 */
	public static final int MODEL = 1;

	/**
	 * `onActivityResult` kills the process when a request with this code returns anything but
	 * `RESULT_OK`.
	 */
	static final int ACTIVATION_RESULT = 11;
	/**
	 * Request code used when `doWhenInitDone` opens the profile screen.
	 */
	static final int USER_PROFILE_RESULT = 902;

	/**
	 * Alias of this activity that `checkForActivation` uses for preference reads and permission
	 * checks.
	 */
	final Context context = this;

    static Logger log = LoggerFactory.getLogger(MainActivity.class); 

    private ComponentName myService;

    /**
     * Root layout handed to ThumbnailsEngine as its capture view. `onStop` clears the capture view
     * and `onStart` puts this layout back.
     */
    public View MainStudentLayout;

	private ActionFragment actionFragment;
	private MainButtonFragment mainButtonFragment;
	private ViewPager viewPager;
	private static final int PERMITS_REQUEST_CODE = 0xCF;
	/**
	 * Set from `checkForActivation` on the UI thread, from the auto-activator thread and from the
	 * activation dialog's dismiss listener. `_onCreate` reads it right after `checkForActivation`,
	 * so a background activation may flip it later.
	 */
	private boolean activated;
	private ActivationDialog activationDialog;
	public ChatFragment chatFragment;
	private boolean clientActivation = false;

	/**
	 * Post-activation setup. It commits `start_on_boot` as true and seeds the notification-icon
	 * preference.
	 */
	private void doAfterActivationInstall() {
		PreferenceManager.getDefaultSharedPreferences(this).edit()
				.putBoolean("start_on_boot", true).commit();

		// add the preference if it is missing
		try {
			// The default is written only when the key is absent, so a value the user already set,
			// even false, is kept.
			if (!PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext())
					.contains("preference_show_notification_icon")) {
				StudentClassControler
						.get()
						.sharedPrefrencesAdapter
						.putBoolean("preference_show_notification_icon", true);
			}
		} catch (Exception e) {
			// The error is only logged. `start_on_boot` has already been committed at this point.
			log.error("", e);
		}

	}

	/**
	 * When the permission is missing, no layout is set here. The screen stays empty until the user
	 * answers and `onRequestPermissionsResult` calls `_onCreate` with null, so any saved state is
	 * not passed on in that path.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if(android.os.Build.VERSION.SDK_INT>=26) {
			if (ContextCompat.checkSelfPermission(
					getApplicationContext(),
					Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(
						this,
						new String[]{Manifest.permission.READ_PHONE_STATE},
						READ_PHONE_STATE_PERMISSION_REQUEST);
			}
			else {
				_onCreate(savedInstanceState);
			}
		}
		else {
			_onCreate(savedInstanceState);
		}


	}

	/**
	 * Full setup, whose order matters. Activation is initialised before it is queried,
	 * `actionFragment` exists before the observers and launch-intent handling call it, and the
	 * pager is registered before anything switches pages.
	 */
	public void _onCreate(Bundle savedInstanceState) {
		// force the overflow menu even on devices with a hardware menu key
		try {
			
		    ViewConfiguration config = ViewConfiguration.get(this);
			// Reflection sets the platform's private `sHasPermanentMenuKey` flag to false on this
			// ViewConfiguration, so the action bar shows an overflow menu. If the field can't be
			// reached, the exception is swallowed and the default menu behaviour stays.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
			        menuKeyField.setAccessible(true);
			        menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ex) {
			// Ignore
		}
		
		try {
			// A failure to write defaults is logged and setup carries on.
			SharedPrefrencesAdapterImpl.setDefaultPrefs(getApplicationContext(), false, PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));
		}
		catch(Exception ex) {
			log.error("faild to set default prefs");
		}
		
		// A failed Wi-Fi check returns before `setContentView`. The activity then has no layout,
		// no pager and no observers.
		if (!ClassControllerHelper.verifyWifi(this, StudentClassControler.get().getService())) {
			return;
		}

		// This must run before `isClientActivation` and `checkForActivation` ask the manager
		// anything.
		AndroidActivationManager.get().init(this, MODEL);
		
		// Under client activation the activation check and its permission prompts are skipped.
		if(!AndroidActivationManager.get().isClientActivation())
			checkForActivation();

		Intent intent = new Intent(this, StudentService.class);
		intent.putExtra("bootstart", false);
		myService = startService(intent);
		
		StudentClassControler.get().setActivity(this);

		setContentView(R.layout.activity_main_new);

		MainStudentLayout = findViewById(R.id.MainStudentLayout);
		// The thumbnail engine captures this root layout until `onStop` or a WebView replaces it.
		ThumbnailsEngine.get().captureView = MainStudentLayout;

		actionFragment = new ActionFragment();
		
		
		// `setUserModeTitle` posts its work to the UI thread, so this notice may fire on any
		// thread.
		StudentClassControler.get().onInitDone.addObserver(initDoneTitleObserver = new Observer() {
			
			@Override
			public void update(Observable o, Object arg) {
				setUserModeTitle();
				
			}
		});
		// Started only after the title observer is attached, so a fast init still updates the
		// title.
		StudentClassControler.get().initAsyncOnce(getApplicationContext());

		mainButtonFragment = new MainButtonFragment();
		viewPager = (ViewPager) findViewById(R.id.fragment_container_layout);
		// The adapter hands out the two fragment fields rather than new fragments, so
		// `actionFragment` is the same object the observers call.
		viewPager.setAdapter(new ActionsFragmentPagerAdapter(
				getSupportFragmentManager()));
		
		// The pager is reached through MainFragmentsManager by the menu, chat and back handlers.
		MainFragmentsManager.get().setActionsViewPager(viewPager);
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(0);

		setUserModeTitle();

		// This reflects the synchronous check in `checkForActivation`. An auto-activation that
		// succeeds later on its thread does not trigger this call.
		if (activated) {
			doAfterActivationInstall();	
		}
		
		
		
		// handle quiz:
		QuizManager.get().getOnQuizChanged().addObserver(onQuizChangedObserver);

		// Each incoming chat message switches the action fragment to chat.
		ChatManager.get().getOnMessage().addObserver(onChatChangedObserver);

		// show the quiz or chat action screen requested by the launching intent
		try {
			// The "action" extra is compared ignoring case. "Quiz" opens the quiz, "CHAT" opens
			// chat, and a missing or other value leaves page 0.
			Intent launchIntent = getIntent();
			if (null != launchIntent) {
				Bundle bundle = launchIntent.getExtras();
				if (bundle != null) {
					String action = bundle.getString("action", "");
					if (action.equalsIgnoreCase("quiz")) {
						actionFragment.onQuizSelected();

					} else if (action.equalsIgnoreCase("chat")) {
						actionFragment.onChatSelected();
					}
				}
			}
		} catch (Exception ex) {
			log.error("", ex);
		}

		// The profile check runs now if the controller is already initialised, otherwise when its
		// init-done notice fires.
		if (StudentClassControler.get().initDone) {
			doWhenInitDone();
		} else {
			StudentClassControler.get().onInitDone
					.addObserver(initDoneProfileObserver = new Observer() {

						@Override
						public void update(Observable o, Object arg) {
							doWhenInitDone();

						}
					});
		}
		
		
		// Root-init handling applies only on API 21 and up. Either the direct call or the observer
		// gets through `onRootInitDone`'s first-time guard.
		if (android.os.Build.VERSION.SDK_INT >= 21){
			if (ProcessTools.rootInitDone) {
				onRootInitDone();
			}
			else {
				ProcessTools.onRootInitDone.addObserver(onRootInitDone);
			}
			
		}
		
	}

	/**
	 * On the first run with `profile_set` false, it stores which profile field to edit and opens
	 * the profile screen. This is posted to the UI thread because the init notice may arrive
	 * elsewhere.
	 */
	private void doWhenInitDone() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if (!StudentClassControler.get().sharedPrefrencesAdapter.getBoolean("profile_set", false)) {
					StudentClassControler
							.get()
							.sharedPrefrencesAdapter
							.putString("profile_name_key", "editname_preference");
					startActivityForResult(new Intent(MainActivity.this,
							UserProfileActivity.class), USER_PROFILE_RESULT);
				}
				
				
			}
		});
	}
	
	/** Added to the controller's init-done notice by onCreate, taken off in onDestroy. */
	private Observer initDoneTitleObserver, initDoneProfileObserver;

	private Observer onRootInitDone = new Observer() {
		
		@Override
		public void update(Observable o, Object arg) {
			onRootInitDone();
			
		}
	};

	/**
	 * Volatile because it is read and written both from the root-init notice and from the UI
	 * thread. It lets the permit prompts run once per activity.
	 */
	volatile boolean onRootInitDoneHandleFirstTime = true;

	void onRootInitDone() {
		if (!onRootInitDoneHandleFirstTime) {
			return;
		}
		onRootInitDoneHandleFirstTime = false;
		
		// Prompts are skipped when the device is rooted and not knox. Knox true prompts, root true
		// with knox false returns, and both false prompt.
		if (!ProcessTools.knox && ProcessTools.root) {
			return;
		}
		
		
		
	
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				// The usage-stats permit needs API 21 and the overlay permit API 23, so each has
				// its own check.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					PermissionTools.checkAndRequestUserStatsPermit(MainActivity.this, getString(R.string.student_app_name));
				}
				
				
				if (android.os.Build.VERSION.SDK_INT >= 23) {
					PermissionTools.checkAndRequestOverlayPermit(MainActivity.this, getString(R.string.student_app_name));
				}
				
				
			}
		});

	}
	
	/**
	 * Without root the title gets the `user_mode` suffix. Any failure, such as a missing action
	 * bar, is logged and the title is left as it was.
	 */
	private void setUserModeTitle() {
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
				
					if (!ProcessTools.root)
						getSupportActionBar().setTitle(getString(R.string.student_app_name) + " " + getString(R.string.user_mode));
					else
						getSupportActionBar().setTitle(getString(R.string.student_app_name));
				} catch (Exception e) {
					log.error("",e);
				}
				
				
			}
		});
	}


	/**
	 * Index 0 maps to the button panel and any other index to `actionFragment`. With a count of 2
	 * that is only index 1.
	 */
	class ActionsFragmentPagerAdapter extends FragmentPagerAdapter {
		public ActionsFragmentPagerAdapter(android.support.v4.app.FragmentManager fragmentManager) {
			super(fragmentManager);
		}

		@Override
		public Fragment getItem(int index) {
			if (index == 0)
				return mainButtonFragment;
			return actionFragment;
		}

		@Override
		public int getCount() {
			return 2;
		}
	}

	public ClassSelectFragment classSelectFragment;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_activity_actions, menu);

		boolean chat_enabled;
		try {
			// A resource value of 0 hides the chat item and any other value shows it. If the
			// resource is not found, chat stays enabled.
			chat_enabled = getResources().getInteger(R.integer.chat_enabled) == 0 ? false : true;
		} catch (Resources.NotFoundException e) {
			log.error("", e);
			chat_enabled = true;
		}

		if (!chat_enabled) {
			menu.removeItem(R.id.chatItem);
		}
		

		boolean send_file_enabled;
		try {
			// Same rule as chat: 0 removes the send-file item, and a missing resource keeps it.
			send_file_enabled = getResources().getInteger(R.integer.send_file_enabled) == 0 ? false : true;
		} catch (Resources.NotFoundException e) {
			log.error("", e);
			send_file_enabled = true;
		}
		
		
		if (!send_file_enabled) {
			menu.removeItem(R.id.sendFileItem);
		}
		
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, handled or not, ends in `return true`.
		switch (item.getItemId()) {

		case R.id.chatItem:
			onClickChatButton();
			break;

		case R.id.qrItem:
			onClickQRButton();
			break;
		case R.id.handRaise:
			// Sends a raise with no argument and a lower with false. The toast is shown whether or
			// not the send works.
			StudentClassControler.get().sendToCurrentTeacher(new CommandHandRaise());
			UITools.AlertToast(StudentClassControler.get().getAppContext(), getString(R.string.raise_hand), Color.rgb( 0, 100, 0 ),
	                Gravity.CENTER_HORIZONTAL, 53, 0, StudentClassControler.get().getActionBarHeight());
			break;
			
		case R.id.handDown:
			StudentClassControler.get().sendToCurrentTeacher(new CommandHandRaise(false));
			UITools.AlertToast(StudentClassControler.get().getAppContext(), getString(R.string.hand_down), Color.rgb( 0, 100, 0 ),
	                Gravity.CENTER_HORIZONTAL, 53, 0, StudentClassControler.get().getActionBarHeight());
			break;
		case R.id.settings:
			
				SharedPreferences p = PreferenceManager
						.getDefaultSharedPreferences(MainActivity.this);
				// Any non-empty legacy `password` value is passed to `fixOldPwd` before the
				// `passwordhash` check below.
				String oldPass = p.getString("password", "");
				if (StringUtils.isNotEmpty(oldPass)){
					PasswordDialog.fixOldPwd(MainActivity.this, oldPass);
				}
				
				// With a stored hash, settings open only if the dialog is confirmed when
				// dismissed. With no hash they open at once.
				if (StringUtils.isNotEmpty(p.getString("passwordhash", ""))) {
					final PasswordDialog passwordDialog = new PasswordDialog(MainActivity.this, getString(R.string.enter_password), false);
					passwordDialog
							.show()
							.setOnDismissListener(
									new DialogInterface.OnDismissListener() {

										@Override
										public void onDismiss(
												DialogInterface dialog) {
											if (passwordDialog.isConfirmed())
												openSettings();

										}
									});
				} else {
					openSettings();
				}
				break;

		case R.id.sendFileItem:
			startActivity(new Intent(this, FileDistributeActivity.class));
			
			break;

		case R.id.edit_profile:
			Intent intent = new Intent(this, UserProfileActivity.class);
			startActivity(intent);
			break;

		case R.id.home:
			MainFragmentsManager.get().getActionsViewPager().setCurrentItem(0);
			break;

		case R.id.about:
			final AboutDialog dialog = new AboutDialog(this);
			// Leaving from About performs the same shutdown as `exitStudent`, but without its null
			// check or per-step error handling.
			dialog.onExit.addObserver(new Observer() {

				@Override
				public void update(Observable o, Object arg) {
					StudentClassControler.get().stopDeamons();
					StudentClassControler.get().getService().stopSelf();
					finish();
					android.os.Process.killProcess(android.os.Process.myPid());

				}
			});
			
			dialog.setComp(getString(R.string.company_name));
			dialog.setProduct(getString(R.string.student_app_name));
			String version = "0.0.0.0";
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				version = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				
			}
			
			dialog.setVersion(version);
			// The external storage path plus the package name plus "data", the same path
			// `checkForActivation` builds.
			dialog.setPath(Environment.getExternalStorageDirectory().getAbsolutePath()+ "/" + getPackageName() + "/" + "data");
			dialog.show();

			break;

		}
		return true;
	}


	private void onClickQRButton() {
		// With no camera, an error toast is shown and the QR screen is not opened.
		if (Camera.getNumberOfCameras() == 0) {
			UITools.AlertToastError(this, getString(R.string.camera_not_found));
			return;
		}

		startActivity(new Intent(this, QRActivity.class));
	}

	@Override
	protected void onStart() {
		super.onStart();

		try {
			// On knox devices, admin activation is checked on every start using
			// UscDeviceAdminReceiver's name.
			if (ProcessTools.knox) {
				KnoxManager.get()
						.checkOrActivate(
								getApplicationContext(),
								org.bellalia.student.UscDeviceAdminReceiver.class
										.getCanonicalName());
			}
		} catch (Exception ex) {
			log.error("", ex);

		}

		try {
			// `onStop` nulls the capture view unless it is a WebView. This puts the root layout
			// back when it is null or a WebView.
			if (ThumbnailsEngine.get().captureView == null
					|| ThumbnailsEngine.get().captureView instanceof WebView
					) {
				ThumbnailsEngine.get().captureView = MainStudentLayout;
			}
		} catch (Exception ex) {
			log.error("", ex);
		}

		try {
			setUserModeTitle();
		} catch (Exception ex) {
			log.error("", ex);
		}

	}


	public void onClickChatButton() {
		// The header views are looked up through the pager and filled with chat text and icon
		// before it shows page 1.
		MainFragmentsManager.get().getActionsViewPager().setCurrentItem(1);
		((TextView) MainFragmentsManager.get().getActionsViewPager()
				.findViewById(R.id.actionTitle))
				.setText(R.string.chat);
		((TextView) MainFragmentsManager.get().getActionsViewPager()
				.findViewById(R.id.actionDesc))
				.setText(R.string.chat_desc);
		((ImageView) MainFragmentsManager.get().getActionsViewPager()
				.findViewById(R.id.actionIcon))
				.setImageResource(R.drawable.mini_chat);

		// the chat image is shown only in landscape
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			((ImageView) MainFragmentsManager.get().getActionsViewPager()
					.findViewById(R.id.actionImage))
					.setImageResource(R.drawable.chat_image);
		
		// A separate pager, held by ActionFragmentsManager, is moved to its chat page without
		// animation.
		ActionFragmentsManager.get().getActionsViewPager()
				.setCurrentItem(1, false);

	}

	/**
	 * The chat notice may arrive on any thread, so the switch is posted to the UI thread and
	 * errors are logged.
	 */
	Observer onChatChangedObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							actionFragment.onChatSelected();
						} catch (Exception e) {
							log.error("", e);
						}
					}
				});
			} catch (Exception e) {
				log.error("", e);
			}
		}
	};

	Observer onQuizChangedObserver = new Observer() {

		// Held on the observer and read by the posted Runnable. If a second notice comes before it
		// runs, the Runnable loads the newer quiz.
		protected QuizData currQuiz;

		@Override
		public void update(Observable observable, Object data) {

			currQuiz = (QuizData) data;

			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							actionFragment.onQuizSelected();
							actionFragment.quizFragment.studentQuizHelper
									.loadQuiz(currQuiz, false);
						} catch (Exception e) {
							log.error("", e);
						}
					}
				});
			} catch (Exception e) {
				log.error("", e);
			}
		}
	};

	
	
	/**
	 * A grant of the phone-state request resumes setup, and a denial or empty result exits.
	 * `checkForActivation` then runs for every request code, including the storage request it
	 * makes itself.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, 
	                                       @NonNull String[] permissions, @NonNull int[] grantResults) {
	    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    if(requestCode == READ_PHONE_STATE_PERMISSION_REQUEST) {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				_onCreate(null);
	    	
			} else {
				exitStudent();
			}
		}
	    checkForActivation();

	}
	private static final String CLIENT_ACTIVATION="client_activation";
	/**
	 * On API 23 and up with `auto_activate` set, missing storage permits are requested and the
	 * method returns early. It runs again when `onRequestPermissionsResult` fires. With
	 * `profile_set`, storage, phone and camera permits are requested without waiting.
	 */
	private void checkForActivation() {
		if(android.os.Build.VERSION.SDK_INT>=23) {
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_activate", false)) { 
				ArrayList<String> perms = new ArrayList<String>();
				PermissionTools.checkAndAddPermit(context, perms, Manifest.permission.READ_EXTERNAL_STORAGE);
				PermissionTools.checkAndAddPermit(context, perms, Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if(perms.size()>0) {
					String[] permsArray = new String[perms.size()];
					ActivityCompat.requestPermissions(this,perms.toArray(permsArray),229);
					return;
				}
			}	
			
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("profile_set", false)) { 
				PermissionTools.checkAndRequest(this,
					android.Manifest.permission.READ_EXTERNAL_STORAGE,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
					android.Manifest.permission.READ_PHONE_STATE,
					android.Manifest.permission.CAMERA);
			}	
		}
		
		// The MAC is stored on AndroidMacAddresser before any activation call below.
		AndroidMacAddresser.mac = NetworkTools.get().getMacForId(this);
		String path = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + getPackageName() + "/" + "data";
		final SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// A missing or empty `pid` both become "USC-STUDENT-DEMO".
		String pid = settings.getString("pid", "USC-STUDENT-DEMO");
		if(StringUtils.isEmpty(pid)) {
			pid = "USC-STUDENT-DEMO";
		}
		activated = AndroidActivationManager.get().isActivated();

		if (!activated) {
			if (settings.getBoolean("auto_activate", false)) {
				final String finalPid = pid;
				// Runs off the UI thread on a daemon thread, so it does not hold the process open.
				// If `checkOrActivate` throws, `activated` keeps its false value and the
				// not-activated dialog is posted to the UI thread.
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							activated = AndroidActivationManager.get().checkOrActivate(finalPid);

						} catch (Exception ex) {
							try {
								log.error("", ex);
							} catch (Exception e) {
								log.error("", e);
								return;
							}
						}
						try {
							if (!activated){
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										try {
											showNotActivatedDialog();
										} catch (Exception e) {
											log.error("", e);
										}
									}
								});
							}
						} catch (Exception e) {
							log.error("", e);
						}
					}
				});
				t.setName("auto activator");
				t.setDaemon(true);
				t.start();
			} else {
				if (!activated) {
					showNotActivatedDialog();
				}
			}
		}
	}

	/**
	 * On dismiss, activation is queried again. Still inactive exits the app, and active runs the
	 * post-activation setup.
	 */
	private void showNotActivatedDialog() {
		ActivationDialogGui actdialog = new ActivationDialogGui(this,R.style.USCTheme_Dialog,true);
		
		actdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				activated = AndroidActivationManager.get().isActivated();
				if(!activated)
					exitStudent();
				else {
					doAfterActivationInstall();
				}
			}
		});			
		actdialog.show();
	}

	
	

	private void handleActivation() {
		if (!activated) {
			activationDialog.show();
		}

		activationDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

			@Override
			public void onDismiss(DialogInterface dialog) {
				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());

				if (activationDialog.canceled || !activationDialog.isActivated()) {
					if(activationDialog.isClientActivation()) {	
						AndroidActivationManager.get().setClientActivation(true);
						doAfterActivationInstall();
					}
				} else {
					settings.edit().putBoolean(CLIENT_ACTIVATION, false).commit();
					settings.edit()
							.putString("pid", activationDialog.getProductID())
							.commit();
					doAfterActivationInstall();

				}

				
			}
		});

		activationDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				exitStudent();
			}
		});

	}

	private void openSettings() {
		Intent intent = new Intent(MainActivity.this, SettingsAcitivity.class);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only `ACTIVATION_RESULT` is handled here, and any result other than `RESULT_OK` ends the
		// process.
		if (requestCode == ACTIVATION_RESULT) {
			if (resultCode != RESULT_OK) { // on activation not complete
				StudentClassControler.get().stopDeamons();
				StudentClassControler.get().getService().stopSelf();
				finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

	}

	/**
	 * Each step has its own try, so a failure stopping daemons still stops the service and
	 * finishes. `killProcess` then ends the process.
	 */
	private void exitStudent() {
		try {
			StudentClassControler.get().stopDeamons();
		} catch (Exception e) {
			log.error("", e);
		}
		try {
			if (StudentClassControler.get().getService() != null)
				StudentClassControler.get().getService().stopSelf();
		} catch (Exception e) {
			log.error("", e);
		}
		finish();
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Removes the observers `_onCreate` added, so the long-lived notices stop calling into this
	 * activity. The first three are guarded and logged.
	 */
	@Override
	protected void onDestroy() {
		try {
			QuizManager.get().getOnQuizChanged()
					.deleteObserver(onQuizChangedObserver);
		} catch (Exception ex) {
			log.error("", ex);
		}

		try {
			ChatManager.get().getOnMessage().deleteObserver(onChatChangedObserver);
		} catch (Exception ex) {
			log.error("", ex);
		}

		try {
			ProcessTools.onRootInitDone.deleteObserver(onRootInitDone);
		}
		catch(Exception ex){
			log.error("", ex);
		}

		StudentClassControler.get().onInitDone.deleteObserver(initDoneTitleObserver);
		StudentClassControler.get().onInitDone.deleteObserver(initDoneProfileObserver);
		
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// A WebView capture view is left in place and anything else is cleared, and `onStart`
		// restores the root layout.
		if(!(ThumbnailsEngine.get().captureView instanceof WebView)) {
			ThumbnailsEngine.get().captureView = null;
		}
	}

	private void doVncManagerStuff() {
	}
	
	@Override
	public void onBackPressed() {
		// Back on the action page returns to the button panel instead of leaving the activity.
		if(MainFragmentsManager.get().getActionsViewPager().getCurrentItem() == 1)
			MainFragmentsManager.get().getActionsViewPager().setCurrentItem(0);
		else
			super.onBackPressed();
	}
	

	

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// The flag is cleared before the title refresh, so one change to root is handled once.
			if(ProcessTools.changedToRoot) {
				ProcessTools.changedToRoot = false;
				setUserModeTitle();
				
			}
		} catch (Exception ex) {
			log.error("", ex);
		}
	}
}
