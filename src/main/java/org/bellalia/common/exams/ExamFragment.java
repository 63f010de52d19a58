/*
 * Fragment showing the current question of the hosting ExamsBaseActivity's exam: a title view for
 * the question text and a container holding an answer-body view chosen by question type. onStart
 * subscribes to the exam's question-changed observable and to ExamsManager's current-exam
 * notifications, and onStop unsubscribes. Both observers post refresh to the UI thread. When
 * hosted by an ExamViewerActivity, stopping also reports each question whose grade-changed flag is
 * set.
 */
package org.bellalia.common.exams;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ExamsManager;
import org.bellalia.common.R;
import org.bellalia.common.model.ExamData;
import org.bellalia.common.model.ExamQuestionData;
import org.bellalia.common.model.QuestionNodeData;

public class ExamFragment extends Fragment {
	static Logger log = LoggerFactory.getLogger(ExamFragment.class);
	
	private ExamsBaseActivity examsBaseActivity;
	private ExamQuestionNodeView examQuestionNodeViewTitle;
	ExamQuestionAnswerBodyViewBase examQuestionAnswerBodyViewBase;
	private LinearLayout linearLayoutExamQuestionAnswerBodyViewBase;
		
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(R.layout.exam_fragment_layout, container, false);
    	linearLayoutExamQuestionAnswerBodyViewBase = (LinearLayout)rootView.findViewById(R.id.LinearLayoutExamQuestionAnswerBodyViewBase);
        // The host must be an ExamsBaseActivity; any other activity makes this cast throw
        // ClassCastException.
        examsBaseActivity = (ExamsBaseActivity)getActivity();
        examQuestionNodeViewTitle = (ExamQuestionNodeView)rootView.findViewById(R.id.examQuestionNodeViewExamTitle);
        examQuestionNodeViewTitle.init(getActivity());
        if(examsBaseActivity.examData!=null && examsBaseActivity.examData.examQuestions.size() > 0) {
    		examQuestionNodeViewTitle.setQuestionNodeData(examsBaseActivity.examData.getCurrentQuestion().questionNodeTitle);
    		examQuestionNodeViewTitle.refresh();
        }
		return rootView;
    }
    @Override
    public void onStart() {
    	super.onStart();
    	if(examsBaseActivity.examData!=null){
    		// If examData is null at this point, question changes are not heard until a
    		// current-exam notification arrives and subscribes the new exam.
    		examsBaseActivity.examData.getQuestionChanged().addObserver(questionChangedObserver);
    	}
    	ExamsManager.get().currentExamChanged.addObserver(currentExamDataChangedObserver);
    	refresh();
    }
    @Override
    public void onStop() {
    	super.onStop();
    	onStopActions();
    }
	public void onStopActions() {
    	if(examsBaseActivity.examData!=null){
    		examsBaseActivity.examData.getQuestionChanged().deleteObserver(questionChangedObserver);
    	}
    	
    	ExamsManager.get().currentExamChanged.deleteObserver(currentExamDataChangedObserver);
    	
    	// Each flag is cleared before questionGradeChanged is called, so a changed grade is
    	// reported once per stop.
    	if(examsBaseActivity instanceof ExamViewerActivity && examsBaseActivity.examData!=null) {
        	for(ExamQuestionData examQuestionData : examsBaseActivity.examData.examQuestions)
        	{
        		if(examQuestionData.isGradeChangedFlag) {
        			examQuestionData.isGradeChangedFlag = false;
        			examsBaseActivity.examData.questionGradeChanged(examQuestionData);
        		}
        	}
    	}
		
	}
	private Observer currentExamDataChangedObserver  = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			// The notification payload is cast to ExamData, the exam that became current.
			final ExamData observableExamData = (ExamData)data; 
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						// Subscribing to the new exam keeps question-level refreshes working after
						// the current exam is switched.
						observableExamData.getQuestionChanged().addObserver(questionChangedObserver);
						refresh();
						
					} catch (Exception e) {
						log.error("",e);
					}
				}
			});
		}
	};
	Observer questionChangedObserver = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			try {
				// Notifications can arrive off the UI thread, so view updates are posted with
				// runOnUiThread; errors are logged instead of reaching the notifier.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						try {
							refresh();
						} catch (Exception e) {
							log.error("",e);
						}
					}
				});
			} catch (Exception e) {
				log.error("",e);
			}
		}
	};

	
	
	public void refresh() {
		if(examsBaseActivity.examData!=null && examsBaseActivity.examData.examQuestions .size()> 0) {
			ExamQuestionData examQuestionData = examsBaseActivity.examData.getCurrentQuestion();
			// The body view is rebuilt only when the type differs, so moving between questions of
			// the same type reuses it; the new view comes from the type-keyed factory.
			if(examQuestionAnswerBodyViewBase==null || !examQuestionAnswerBodyViewBase.questionType.equalsIgnoreCase(examQuestionData.type)){
				//get the subtype from the question data
				examQuestionAnswerBodyViewBase = ExamQuestionAnswerBodyViewBase.createExamQuestionAnswerBodyView(examQuestionData.type, examsBaseActivity);
				linearLayoutExamQuestionAnswerBodyViewBase.removeAllViews();
				linearLayoutExamQuestionAnswerBodyViewBase.addView(examQuestionAnswerBodyViewBase);							
			}
			examQuestionAnswerBodyViewBase.refresh();
			
			QuestionNodeData questionNodeData = examQuestionData.questionNodeTitle;
			examQuestionNodeViewTitle.setQuestionNodeData(questionNodeData);
			examQuestionNodeViewTitle.refresh();
		}
		// With no exam or an empty question list, the title is cleared and the body view dropped,
		// so the next non-empty refresh creates one afresh.
		if(examsBaseActivity.examData==null || examsBaseActivity.examData.examQuestions.size() == 0)
		{
			examQuestionNodeViewTitle.clear();
			linearLayoutExamQuestionAnswerBodyViewBase.removeAllViews();
			examQuestionAnswerBodyViewBase = null;
		    
		}
	}

}
