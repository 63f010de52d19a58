/*
 * Student screen for answering the exam held in ExamsManager.currentExamData, with a submit menu
 * item that sends the exam to the current teacher. The activity copies the shared exam data into
 * examData on creation and again whenever currentExamChanged notifies. The observer is attached in
 * onStart and removed in onStop, so updates arrive only while the activity is visible. Each update
 * re-enables submit, and a submit disables it until the next change. A "usc_stop" broadcast closes
 * the activity; its receiver is registered in onCreate and unregistered in onDestroy.
 */
package org.bellalia.student.ui.exams;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ExamsManager;
import org.bellalia.common.commands.CommandSendExam;
import org.bellalia.common.exams.ExamFragment;
import org.bellalia.common.exams.ExamQuestionListFragment;
import org.bellalia.common.exams.ExamsBaseActivity;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

public class ExamsStudentActivity extends ExamsBaseActivity {
    static Logger log = LoggerFactory.getLogger(ExamsStudentActivity.class);
    private ExamFragment examFragment;
    private ExamQuestionListFragment examQuestionListFragment;
    private MenuItem menu_exam_submit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exam data must already be set in ExamsManager before this activity starts, because the
        // subtitle line reads it directly.
        examData = ExamsManager.get().currentExamData;

        setContentView(R.layout.exams_teacher_main_layout);
        getActionBar().setSubtitle(examData.examName);

        FragmentManager fm = getSupportFragmentManager();
        examFragment = (ExamFragment) fm.findFragmentById(R.id.exam_fragment);
        examQuestionListFragment = (ExamQuestionListFragment) fm.findFragmentById(R.id.exam_questions);

        registerReceiver(mMessageReceiver, new IntentFilter("usc_stop"));
    }

    // closes the activity when the stop broadcast arrives
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // finish runs through runOnUiThread so it executes on the activity's UI thread,
                // and failures are logged rather than thrown out of the receiver.
                ExamsStudentActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ExamsStudentActivity.this.finish();
                        } catch (Exception e) {
                            log.error("", e);
                        }
                    }
                });
            } catch (Exception e) {
                log.error("", e);
            }
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with deleteObserver in onStop so that a stopped activity is no longer referenced
        // by the shared Observable.
        ExamsManager.get().currentExamChanged.addObserver(currentExamDataChangedObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ExamsManager.get().currentExamChanged.deleteObserver(currentExamDataChangedObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mMessageReceiver);
    }

    private Observer currentExamDataChangedObserver = new Observer() {
        @Override
        public void update(Observable observable, final Object o) {
            ExamsStudentActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        examData = ExamsManager.get().currentExamData;
                        // If the options menu has not been created yet, menu_exam_submit is null
                        // and the resulting exception is only logged.
                        menu_exam_submit.setEnabled(true);
                    } catch (Exception e) {
                        log.error("", e);
                    }
                }
            });
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.exams_student_main_menu, menu);
        menu_exam_submit = menu.findItem(R.id.menu_exam_submit);
        // Submit starts enabled each time the menu is built.
        menu_exam_submit.setEnabled(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id==R.id.menu_exam_submit) {
            // Sends the examData copy last taken from ExamsManager; disabling the item blocks a
            // second send until currentExamChanged fires again.
            CommandSendExam m = new CommandSendExam(examData);
            StudentClassControler.get().sendToCurrentTeacher(m);
            menu_exam_submit.setEnabled(false);
        }
        // Returns true for every item, so every menu selection counts as handled here.
        return true;
    }
}
