/*
 * Checks the activation dialog shown at the first start. Choosing client activation and pressing
 * activate must finish the main screen, since the app is not activated. The activation manager
 * must then report client activation.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertTrue;

import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import radix.android.activationlib.ActivationDialogGui;
import radix.android.activationlib.AndroidActivationManager;

@RunWith(RobolectricTestRunner.class)
public class ActivationAtStartTest {

	@Test
	public void choosingClientActivationAtStartIsKeptAndTheUnactivatedAppEnds() throws Exception {
		// Only launch: the activation dialog appears at start, before any class is joined.
		RunningStudent student = new RunningStudent().launch();
		ActivationDialogGui dialog = (ActivationDialogGui) ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof ActivationDialogGui && d.isShowing()).findFirst().get();

		dialog.findViewById(R.id.radioButtonClientActivation).performClick();
		dialog.findViewById(R.id.buttonDialogActivate).performClick();
		// waitFor runs the main looper until the main screen finishes, with a 15-second limit.
		student.waitFor(student.main.get()::isFinishing, "the app to end");
		assertTrue(AndroidActivationManager.get().isClientActivation());
	}
}
