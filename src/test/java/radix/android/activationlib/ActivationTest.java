package radix.android.activationlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.HashMap;

import org.bellalia.common.ui.AboutDialog;
import org.bellalia.student.R;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.radix.activation.ActivationFaildExeption;
import com.radix.activation.ActivationNoPidFaildExeption;
import com.radix.activation.AskServer;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import licenceserver.LicenceServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private LicenceServerStandIn licenceServer;
	private Application app;

	@Before
	public void pointAtTheLicenceServer() throws Exception {
		licenceServer = new LicenceServerStandIn(0);
		app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("activation_server_uri", licenceServer.uri()).commit();
		AndroidActivationManager.get().init(app, 1);
	}

	@After
	public void stop() {
		licenceServer.stop();
	}

	@Test
	public void aRefusedProductIdLeavesTheAppUnactivated() {
		assertFalse(AndroidActivationManager.get().checkOrActivate("PID-123"));
		assertFalse(AndroidActivationManager.get().isActivated());
		assertEquals(0, AndroidActivationManager.get().getCurrnetNumberOfClients());
		assertEquals(0, AndroidActivationManager.get().getExpirationDays());
		assertFalse(new File(AndroidActivate.defaultStorageDir(app), "activation.properties").exists());
	}

	@Test
	public void theDialogFlagsAnEmptyIdShowsTheServersRefusalAndCancels() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivationDialogGui dialog = new ActivationDialogGui(activity, R.style.USCTheme_Dialog, false);
		dialog.show();
		EditText pid = dialog.findViewById(R.id.editTextDialogPID);

		pid.setText("");
		dialog.findViewById(R.id.buttonDialogActivate).performClick();
		assertEquals(app.getString(R.string.no_pid_enterd), latestToast());

		pid.setText("PID-123");
		dialog.findViewById(R.id.buttonDialogActivate).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (!latestToast().contains(app.getString(R.string.no_such_product_id)) && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(app.getString(R.string.activation_failed_) + ": " + app.getString(R.string.no_such_product_id), latestToast());
		assertTrue(dialog.isShowing());

		dialog.findViewById(R.id.buttonActivationCancel).performClick();
		assertTrue(dialog.canceled);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void choosingClientActivationIsStoredWithoutAskingTheServer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ActivationDialogGui dialog = new ActivationDialogGui(activity, R.style.USCTheme_Dialog, true);
		dialog.show();
		licenceServer.stop();

		dialog.findViewById(R.id.radioButtonClientActivation).performClick();
		dialog.findViewById(R.id.buttonDialogActivate).performClick();

		assertTrue(dialog.isClientActivation());
		assertTrue(AndroidActivationManager.get().isClientActivation());
		assertFalse(dialog.isShowing());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void noProductIdOrNoServerFailsTheAttempt() {
		AndroidActivate activate = new AndroidActivate(app);
		try {
			activate.overInternt(1, " ");
			fail();
		} catch (ActivationFaildExeption e) {
			assertTrue(e instanceof ActivationNoPidFaildExeption);
		}
		licenceServer.stop();
		try {
			new AskServer(licenceServer.uri()).ask(new HashMap<>());
			fail();
		} catch (ActivationFaildExeption e) {
			assertTrue(e.getMessage().contains("did not answer"));
		}
	}

	@Test
	public void aboutShowsWhatTheLibraryReportsAndOffersToChangeTheProductId() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AboutDialog about = new AboutDialog(activity);
		about.show();
		assertEquals("", ((TextView) about.findViewById(R.id.textViewAboutProductID)).getText().toString());
		assertEquals(app.getString(R.string.expired), ((TextView) about.findViewById(R.id.textViewAboutDaysLeft)).getText().toString());
		assertEquals(View.GONE, about.findViewById(R.id.textViewAboutClientsCount).getVisibility());

		about.findViewById(R.id.buttonAboutActivate).performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof ActivationDialogGui);
		about.dismiss();

		AndroidActivationManager.get().setClientActivation(true);
		AboutDialog clientAbout = new AboutDialog(activity);
		clientAbout.show();
		assertEquals(app.getString(R.string.client_activation),
				((TextView) clientAbout.findViewById(R.id.textViewAboutProductID)).getText().toString());
		assertEquals(View.GONE, clientAbout.findViewById(R.id.textViewAboutDaysLeft).getVisibility());
	}

	private String latestToast() {
		return ShadowToast.getLatestToast() == null ? ""
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toasTextView)).getText().toString();
	}
}
