/*
 * Forces the student whiteboard: isRunning checks whether WBStudentActivity is running, run starts
 * it from the application context, and stop broadcasts usc_stop.
 */
package org.bellalia.student;

import android.content.Intent;

import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.student.ui.WBStudentActivity;

public class ForceCommandWB extends ForceCommandDataBase {
    @Override
    public boolean isRunning() {
        try {
            return ActivityTools.isActivityRunning(StudentClassControler.get().getAppContext(), WBStudentActivity.class.getCanonicalName());
        }catch(Exception ex){
            log.error("",ex);
            // If the check fails, it reports running, so a caller polling isRunning does not keep
            // starting the activity while the check keeps failing.
            return true;
        }
    }

    @Override
    public void run() {
        try {
            ActivityTools.startActivityFromService(StudentClassControler.get().getAppContext(), WBStudentActivity.class, null, true);
        }catch(Exception ex){
            log.error("",ex);
        }
    }

    @Override
    public void stop() {
        StudentClassControler.get().getAppContext().sendBroadcast(new Intent("usc_stop"));
    }
}
