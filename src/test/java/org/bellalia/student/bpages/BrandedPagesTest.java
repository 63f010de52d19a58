/*
 * Checks that the teacher's branded-pages commands open the pages screen on the student and turn
 * its page. An open command records a start of the pages activity, which the test builds from that
 * intent. A NEXT operation must reach the page as a JavaScript call. With branded pages enabled,
 * the quiz button on the main screen must start the same activity.
 */
package org.bellalia.student.bpages;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.common.commands.CommandBPagesOp;
import org.bellalia.common.commands.CommandBPagesOpen;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.bellalia.student.StudentClassControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

@RunWith(RobolectricTestRunner.class)
public class BrandedPagesTest {

	@Test
	public void theTeacherOpensAndTurnsThePagesAndTheQuizButtonOpensThem() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		student.teacher.send(student.id(), new CommandBPagesOpen());
		BPagesMainStudentActivity pages = Robolectric.buildActivity(BPagesMainStudentActivity.class,
				student.started(BPagesMainStudentActivity.class)).setup().get();

		// The pages activity sets a WebView as the content view, so it is the first child of
		// android.R.id.content.
		WebView page = (WebView) ((ViewGroup) pages.findViewById(android.R.id.content)).getChildAt(0);
		CommandBPagesOp next = new CommandBPagesOp();
		next.op = "NEXT";
		student.teacher.send(student.id(), next);
		// The op "NEXT" is turned into loading javascript:api_next() in the page, so the shadow's
		// last loaded URL shows it.
		student.waitFor(() -> "javascript:api_next()".equals(shadowOf(page).getLastLoadedUrl()), "the next page");

		// The quiz button opens the pages screen only with branded_pages_enabled set, so it is
		// written through the controller's preference adapter before the click.
		StudentClassControler.get().sharedPrefrencesAdapter.putBoolean("branded_pages_enabled", true);
		student.main.get().findViewById(R.id.buttonQuiz).performClick();
		Intent opened = shadowOf(student.main.get()).getNextStartedActivity();
		assertEquals(BPagesMainStudentActivity.class.getName(), opened.getComponent().getClassName());
	}
}
