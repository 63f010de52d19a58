/*
 * Checks the device-blanking commands end to end on a launched and joined student. A silence
 * command with a text must add blanking views to the window manager, showing that text, and
 * lifting silence must remove them. A timed lock must add the same views and remove them with no
 * unlock sent. Then the silence screen, started directly with an unrelated extra, must stay open.
 * Blanking views are told apart from other windows by whether they contain imageView1.
 */
package org.bellalia.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.bellalia.common.commands.CommandSilence;
import org.bellalia.common.commands.CommandTimedLock;
import org.bellalia.student.ui.SilenceActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class DeviceLockTest {

	@Test
	public void silenceBlanksTheScreenWithItsTextAndATimedLockEndsByItself() throws Exception {
		// Joining first makes sure the teacher's commands have a connected student to reach.
		RunningStudent student = new RunningStudent().launch().join();
		// The shadow window manager lists every view added through the WindowManager, which is
		// where the blanking views land, not in an activity.
		ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) student.app.getSystemService(Context.WINDOW_SERVICE));

		student.teacher.send(student.id(), new CommandSilence(true, false, "Eyes on me"));
		// Waits for exactly two blanking views; a count of one or three keeps waiting until the
		// 15-second limit of waitFor fails the test.
		student.waitFor(() -> blanks(windows).size() == 2, "the screen blanked");
		assertEquals("Eyes on me", ((TextView) blanks(windows).get(0).findViewById(R.id.textView1)).getText().toString());
		student.teacher.send(student.id(), new CommandSilence(false));
		student.waitFor(() -> blanks(windows).isEmpty(), "the screen back");

		// No unlock command follows, so the lock of 1 has to end by itself within waitFor's 15
		// seconds for the second wait to pass.
		student.teacher.send(student.id(), new CommandTimedLock(1));
		student.waitFor(() -> blanks(windows).size() == 2, "the timed lock");
		student.waitFor(() -> blanks(windows).isEmpty(), "the lock's end");

		// the silence screen started with other extras and none for the system bar still shows
		SilenceActivity screen = Robolectric.buildActivity(SilenceActivity.class, new Intent().putExtra("from", "shell")).setup().get();
		assertFalse(screen.isFinishing());
	}

	/**
	 * Builds a new list on each call, so every waitFor poll sees the windows as they are at that
	 * moment.
	 */
	private static List<View> blanks(ShadowWindowManagerImpl windows) {
		List<View> found = new ArrayList<>();
		for (View view : windows.getViews()) {
			if (view.findViewById(R.id.imageView1) != null) found.add(view);
		}
		return found;
	}
}
