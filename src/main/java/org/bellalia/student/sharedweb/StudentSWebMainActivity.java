/*
 * Forwards JavaScript callbacks from the shared web activity to the class controller.
 */
package org.bellalia.student.sharedweb;

import android.webkit.JavascriptInterface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.sharedweb.SWebMainActivity;
import org.bellalia.student.StudentClassControler;

public class StudentSWebMainActivity extends SWebMainActivity {

	static Logger log=LoggerFactory.getLogger(StudentSWebMainActivity.class);
	

	/**
	 * Exposed to page scripts through the JavaScript bridge. Controller errors are logged, so none
	 * reach the calling script.
	 */
	@JavascriptInterface
	@Override
	public void callback(String argname, String argvalue)  {
		
		try {
			StudentClassControler.get().sharedwebCallBack(argname, argvalue);
		} 
		catch (Exception e) {
			log.error("",e);
		}
	}

	
}
