/*
 * Student whiteboard fragment that routes all outgoing traffic to the current teacher through
 * StudentClassControler. Whiteboard updates each go out on a new low-priority daemon thread. Other
 * commands are sent on the calling thread, and their redirect flag is ignored. It supplies the
 * controller and its whiteboard manager to the base class and inflates the basic whiteboard menu.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellalia.wb.WBManagerBase;
import com.bellalia.wb.WBSimpleFragment;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

public class StudentWBFragment extends WBSimpleFragment {

	static Logger log = LoggerFactory.getLogger(StudentWBFragment.class);
				
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}
				
	@Override
	public void update(final CommandWBUpdate commandWBUpdate) {
		
		// A new thread per update keeps the send off the caller's thread; as a daemon, it does not
		// keep the process alive.
		Thread updateThread = new Thread(new Runnable() {

			@Override
			public void run() {
				StudentClassControler.get().sendToCurrentTeacher(commandWBUpdate);				
			}
		});
		
		updateThread.setPriority(Thread.MIN_PRIORITY);
		updateThread.setDaemon(true);
		updateThread.start();
	}
	
	@Override
	public ClassControlerBase getClassControlerBase() {						
		return StudentClassControler.get();
	}
				
	@Override
	public void send(CommandBase command, boolean allowRedirect) {
		// allowRedirect is not consulted; every command goes to the current teacher.
		StudentClassControler.get().sendToCurrentTeacher(command);
	}
				
	@Override
	public WBManagerBase getWBManager() {
		return StudentClassControler.get().getWBManager();
	}
	
	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {				
		// The menu is inflated here without calling the superclass version.
		inflater.inflate(R.menu.wb_basics_menu, menu);		
	}	
}
