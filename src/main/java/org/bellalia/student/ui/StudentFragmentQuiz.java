/*
 * Student-side quiz fragment whose view and behaviour come from a QuizHelperBase subclass created
 * with the fragment. The helper removes the authoring buttons, makes the question and answer
 * fields read-only, and wires the go button to send the chosen answer for the current quiz to the
 * teacher. It shows QuizManager's current quiz when the view is created and reloads it on the UI
 * thread whenever the quiz-changed observable fires. The observer is attached in onStart and
 * removed in onStop, so updates arrive only while the fragment is started.
 */
package org.bellalia.student.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandReplyQuiz;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.ui.QuizHelperBase;
import org.bellalia.student.QuizManager;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

import radix.android.tools.UITools;

public class StudentFragmentQuiz extends DialogFragment {

	static Logger log = LoggerFactory.getLogger(StudentFragmentQuiz.class);
	
	public StudentQuizHelper studentQuizHelper;
	
	public StudentFragmentQuiz() {
		// Built in the constructor, so it exists before onCreateView; the same helper serves every
		// view this fragment creates.
		studentQuizHelper = new StudentQuizHelper();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return studentQuizHelper.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		 super.onStart();

		 studentQuizHelper.onStart();
	}
	    
	@Override
	public void onStop() {
		super.onStop();
		
		studentQuizHelper.onStop();
	}
	
	class StudentQuizHelper extends QuizHelperBase {
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View ret = super.onCreateView(inflater, container, savedInstanceState);
			
			// Removing the new, open, result and save buttons leaves only the answering controls
			// in the action row.
			LinearLayout lnActionButtons = (LinearLayout)ret.findViewById(R.id.LayoutActionButtons);
			lnActionButtons.removeView(ret.findViewById(R.id.buttonQuizNew));
			lnActionButtons.removeView(ret.findViewById(R.id.buttonQuizopen));
			lnActionButtons.removeView(ret.findViewById(R.id.buttonGotoQuizResult));
			lnActionButtons.removeView(ret.findViewById(R.id.buttonQuizSave));
			
			// A null key listener blocks typing while the text still shows, so a loaded question
			// cannot be edited.
			editTextQuestion.setKeyListener(null);
			
			// buttons comes from the base class; each answer's text field is locked the same way.
			for (QuizButtonMetaData meta : buttons) {
				meta.getEditText().setKeyListener(null);
			}
			
			ret.findViewById(R.id.buttonQuizGo).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
				
					try {
						// The serial from the base class is sent unchanged, together with the quiz
						// object current at click time.
						int answer = getAnswerSerial();
						StudentClassControler.get().sendToCurrentTeacher(new CommandReplyQuiz(QuizManager.get().getCurrQuiz(), answer));
						
						// The selection is reset only after the send returns; if sending throws,
						// the catch below leaves the chosen answer in place.
						setSelectedAnswerButtonIndex(0);
						
						UITools.AlertToast(StudentClassControler.get().getAppContext(), 
								StudentFragmentQuiz.this.getString(R.string.quiz_response_sent), 
								Color.rgb(0, 100, 0), 
								Toast.LENGTH_LONG, 
								Gravity.TOP | Gravity.RIGHT, 
								0, 
								StudentClassControler.get().getActionBarHeight());
					}
					catch (Exception e) {
						log.error("", e);
					}
				}
			});
			
			// With no current quiz, the view keeps whatever the base layout shows.
			if (QuizManager.get().getCurrQuiz() != null) {
				loadQuiz(QuizManager.get().getCurrQuiz(), false);
			}
			
			return ret;
		}
		
		Observer quizChangedObserver = new Observer() {
			
			@Override
			public void update(Observable observable, Object data) {
				
				// getActivity() is null once the fragment is detached, and then the change is
				// dropped; runOnUiThread is needed because the observable may notify from another
				// thread.
				Activity activity = StudentFragmentQuiz.this.getActivity();
				
				if (activity == null) {
					return;
				}
				
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						try {
							// The current quiz is read when the runnable runs, not when the
							// notification came in.
							loadQuiz(QuizManager.get().getCurrQuiz(), false);
						}
						catch (Exception e) {
							log.error("",e);
						}
						
					}
				});
			}
		};

		/**
		 * Paired with onStart so the observer is registered only between start and stop; the
		 * fragment calls both after its own super calls.
		 */
		public void onStop() {
			QuizManager.get().getOnQuizChanged().deleteObserver(quizChangedObserver);
		}

		public void onStart() {
			QuizManager.get().getOnQuizChanged().addObserver(quizChangedObserver);
		}
		
		/**
		 * The one-argument form always loads with false, the same flag the other loadQuiz calls in
		 * this helper pass.
		 */
		@Override
		public void loadQuiz(QuizData quiz) {
			loadQuiz(quiz, false);
		}
	}
}
