/*
 * Turns PDF commands into launches of the student PDF player activity from a service context,
 * through a lazily created singleton. Both handlers do nothing while the video manager reports a
 * video playing, and they pass the file path, plus the page for goto commands, in a Bundle.
 */
package org.bellalia.student.pdf;

import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandPDFGotoPage;
import org.bellalia.common.commands.CommandPDFOpen;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.student.StudentClassControler;

public class PDFManager{

	static Logger log = LoggerFactory.getLogger(PDFManager.class);
	
	public static PDFManager get() {
		return Holder.INSTANCE;
	}

	/**
	 * Holds the single instance, which the JVM creates when this class is first initialised,
	 * normally on the first get() call.
	 */
	public static class Holder {
		static final PDFManager INSTANCE = new PDFManager();
	}

	private PDFManager() {
	}
	
	public void handleCommandPDFOpen(CommandPDFOpen cmd) throws Exception{
		if(StudentClassControler.get().getVideoManager().isVideoPlaying())
			return;
		
		Bundle b=new Bundle();
		b.putString("file", cmd.getPdfPath());
		ActivityTools.startActivityFromService(StudentClassControler.get().getAppContext(), PDFPlayerStudentActivity.class,b,true);
	}
	
	public void handleCommandPDFGotoPage(CommandPDFGotoPage cmd) throws Exception{

		if(StudentClassControler.get().getVideoManager().isVideoPlaying())
			return;
		// If the player is already running, stop here, because that activity takes goto-page
		// commands through its own message observer.
		if(ActivityTools.isActivityRunning(StudentClassControler.get().getAppContext(), PDFPlayerStudentActivity.class.getCanonicalName()))
			return;
		
		Bundle b=new Bundle();
		b.putString("file", cmd.getPdfFilePath());
		b.putInt("goto", cmd.getPageIdx());		
		ActivityTools.startActivityFromService(StudentClassControler.get().getAppContext(), PDFPlayerStudentActivity.class,b,true);
		
	}


}
