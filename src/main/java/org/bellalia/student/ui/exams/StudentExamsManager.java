/*
 * Singleton that reacts to an exam received from the teacher by storing it in ExamsManager and
 * opening ExamsStudentActivity to show it. The data is stored and afterLoad is called before the
 * launch, because the activity reads currentExamData in its onCreate.
 */
package org.bellalia.student.ui.exams;

import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ExamsManager;
import org.bellalia.common.commands.CommandSendExam;
import org.bellalia.common.tools.android.ActivityTools;
import org.bellalia.student.StudentClassControler;

public class StudentExamsManager {
    static Logger log = LoggerFactory.getLogger(StudentExamsManager.class);
    public static StudentExamsManager get() {
        return StudentExamsManager.Holder.INSTANCE;
    }

    public static class Holder {
        static final StudentExamsManager INSTANCE = new StudentExamsManager();
    }

    private StudentExamsManager() {
    }

    public void handleCommandSendExam(CommandSendExam m) throws Exception {
        ExamsManager.get().setCurrentExamData(m.getExamData());
        ExamsManager.get().currentExamData.afterLoad();
        Intent intent = new Intent(StudentClassControler.get().getAppContext(), ExamsStudentActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required because the application context, not an activity,
        // starts it; any exception propagates to the caller.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityTools.startActivityFromService(true, StudentClassControler.get().getAppContext(),
                ExamsStudentActivity.class.getCanonicalName(), intent);
    }
}
