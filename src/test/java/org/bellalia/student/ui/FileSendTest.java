/*
 * Drives the file-distribution screen from end to end. A file written into the student's downloads
 * folder is picked through the file chooser, then sent once before any teacher is joined and once
 * after joining. The first send must end with the progress bar hidden and the send button enabled
 * again. The second must leave a byte-identical copy in the teacher's downloads folder.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.bellalia.student.StudentClassControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

@RunWith(RobolectricTestRunner.class)
public class FileSendTest {

	@Test
	public void aChosenFileGoesToTheTeacherAndNoTeacherEndsTheProgress() throws Exception {
		RunningStudent student = new RunningStudent().launch().ready();
		File notes = new File(StudentClassControler.get().getStorageDownloadsDefDir(), "notes.txt");
		FileUtils.writeStringToFile(notes, "my notes", "UTF-8");
		FileDistributeActivity screen = Robolectric.buildActivity(FileDistributeActivity.class).setup().get();

		// picked in the file chooser
		screen.findViewById(R.id.buttonBrowse).performClick();
		// The browse button starts the chooser for a result, so the shadow hands back that intent
		// and the test answers it with receiveResult, which reaches the screen's result handler.
		Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());
		List<LocalFile> picked = new ArrayList<>();
		picked.add(new LocalFile(notes.getPath()));
		// The picked list travels under the chooser's _Results key; the cast selects the
		// Serializable overload of putExtra.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK,
				new Intent().putExtra(FileChooserActivity._Results, (java.io.Serializable) picked));
		assertEquals(notes.getAbsolutePath(), ((EditText) screen.findViewById(R.id.editTextFileDistSrc)).getText().toString());

		// no teacher yet: the progress bar goes and sending can start again
		screen.findViewById(R.id.buttonSend).performClick();
		student.waitFor(() -> screen.findViewById(R.id.buttonSend).isEnabled(), "sending to be enabled again");
		assertEquals(View.INVISIBLE, screen.findViewById(R.id.progressBarDist).getVisibility());

		student.join();
		screen.findViewById(R.id.buttonSend).performClick();
		// The teacher stores an arriving file as the sender's ID, an underscore and the original
		// name, so a student with ID s1 yields s1_notes.txt.
		File atTeacher = new File(student.teacher.getStorageDownloadsDefDir(), StudentClassControler.get().getID() + "_notes.txt");
		// Both conditions are awaited, so the contents are compared only after the screen reports
		// the send finished.
		student.waitFor(() -> atTeacher.isFile() && screen.findViewById(R.id.buttonSend).isEnabled(), "the file at the teacher");
		assertTrue(FileUtils.contentEquals(notes, atTeacher));
	}
}
