/*
 * Chat dialog fragment that hands its view and its start, stop and destroy steps to a
 * ChatHelperBase subclass built in onCreateView. The student variant hides the send-to-all
 * checkbox and sends only to the "TEACHER" target.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.ui.ChatHelperBase;
import org.bellalia.student.StudentClassControler;

public class StudentFragmentChat extends DialogFragment {

	private ChatHelperBase chatHelper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// onStart, onStop and onDestroy all use chatHelper, so they rely on onCreateView having
		// run first.
		chatHelper = new StudentChatHelper(this, inflater, container, StudentClassControler.get());
		return chatHelper.getView();
	}
	
		
	@Override
	public void onStart() {
		super.onStart();
		
		chatHelper.onStart();
	}
       
	@Override
	public void onStop() {
		super.onStop();
		
		chatHelper.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		chatHelper.onDestroy();
	}
	
	class StudentChatHelper extends ChatHelperBase
	{
	
		public StudentChatHelper(Fragment fragment,LayoutInflater inflater, ViewGroup container, ClassControlerBase classControler) {
			super(fragment, inflater, container, classControler);
			
			// checkBoxToAll belongs to the base class and is hidden only after super has finished
			// setting it up.
			checkBoxToAll.setVisibility(View.GONE);
		}

		@Override
		public ArrayList<String> getTarget() {
			// A fresh single-entry list is built on each call, so callers may change it without
			// affecting later calls.
			ArrayList<String> targets = new ArrayList<>();
			targets.add("TEACHER");
			
			return targets;
		}
	}	
}
