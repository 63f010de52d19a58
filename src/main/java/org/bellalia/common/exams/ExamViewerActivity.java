/*
 * Shows one student's submitted exam in viewer mode. The caller sets the static theExamData and
 * studentName before starting it; onCreate then copies the exam into examData, uses the teacher
 * layout and shows the name as the action bar subtitle.
 */
package org.bellalia.common.exams;

import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.R;
import org.bellalia.common.model.ExamData;

public class ExamViewerActivity extends ExamsBaseActivity {

    static Logger log = LoggerFactory.getLogger(ExamViewerActivity.class);

    public static String studentName;

    @Override
    public boolean isViewer() {
        return true;
    }

    public static ExamData theExamData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.examData = theExamData;
        setContentView(R.layout.exams_teacher_main_layout);
        getActionBar().setSubtitle(studentName);
    }
}
