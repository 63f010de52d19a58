/*
 * Checks what the student does with the teacher's shared PDF. A go-to-page command for
 * "/class/notes.pdf", page 3, must start the viewer with goto = 3. The viewer must point at
 * notes.pdf in the downloads folder and then finish. A file check from the teacher, made after the
 * file is written there, must answer that the file exists and echo the session.
 */
package org.bellalia.student.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.bellalia.common.commands.CommandPDFGotoPage;
import org.bellalia.common.commands.CommandSharedPdfCheckFileExisting;
import org.bellalia.common.commands.CommandSharedPdfCheckFileExistingResponse;
import org.bellalia.student.RunningStudent;
import org.bellalia.student.StudentClassControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class SharedPdfTest {

	@Test
	public void theTeachersPdfOpensFromDownloadsAtItsPageButTheUnlicensedRendererCloses() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		// Only the file name is kept: "/class/notes.pdf" becomes downloads folder + "/notes.pdf"
		// in the viewer.
		student.teacher.send(student.id(), new CommandPDFGotoPage("/class/notes.pdf", 3));
		Intent open = student.started(PDFPlayerStudentActivity.class);
		assertEquals(3, open.getIntExtra("goto", 0));

		PDFPlayerStudentActivity viewer = Robolectric.buildActivity(PDFPlayerStudentActivity.class, open).setup().get();
		assertEquals(StudentClassControler.get().getStorageDownloadsDefDir() + "/notes.pdf", viewer.pdfPath);
		// the PDF library's licence cannot be checked here, so the viewer says so and closes
		assertTrue(viewer.isFinishing());

		// the teacher asks whether the student already holds the file
		FileUtils.writeStringToFile(new File(StudentClassControler.get().getStorageDownloadsDefDir(), "notes.pdf"), "%PDF-1.4", "UTF-8");
		// The file written just above under the downloads folder must be found for
		// "BASEDIR/notes.pdf", and the reply must carry back the session "lesson-1".
		student.teacher.send(student.id(), new CommandSharedPdfCheckFileExisting("BASEDIR/notes.pdf", "lesson-1"));
		// arrived() waits for the first reply of this type among everything the teacher received.
		CommandSharedPdfCheckFileExistingResponse held = student.arrived(CommandSharedPdfCheckFileExistingResponse.class);
		assertTrue(held.isFileExists());
		assertEquals("lesson-1", held.getSession());
	}
}
