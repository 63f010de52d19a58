/*
 * Lists the questions of the exam shown as numbered rows, makes a tapped question the current one
 * and, in edit mode, creates new questions through a dialog. The list reads
 * examsBaseActivity.examData on each draw. Two observers keep it fresh: they are registered in
 * onStart and removed in onStopActions. One watches the manager's current-exam signal and
 * subscribes the other to the new exam's question changes; the other redraws on question changes.
 * Both redraw on the UI thread. The new-question dialog keeps OK disabled until its view enables
 * it, then adds the question through ExamsManager and makes it current.
 */
package org.bellalia.common.exams;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ExamsManager;
import org.bellalia.common.R;
import org.bellalia.common.model.ExamData;
import org.bellalia.common.model.ExamQuestionData;
import org.bellalia.common.model.QuestionNodeData;

public class ExamQuestionListFragment extends Fragment
{
	public	ImageButton	            plusButton;
	/**
	 * Set in onCreateView from the hosting activity; every other method relies on it.
	 */
	private ExamsBaseActivity	   examsBaseActivity;
	private ListView			                    listView;
	private QuestionsAdapter					  questionsAdapter;
	static Logger		                          log = LoggerFactory.getLogger(ExamQuestionListFragment.class);
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.exam_questions_list_layout, parent, false);
		
		examsBaseActivity = (ExamsBaseActivity) getActivity();
		
		listView = (ListView) v.findViewById(R.id.exam_questions_lv);
		
		questionsAdapter = new QuestionsAdapter();		
		listView.setAdapter( questionsAdapter );
		
		plusButton = (ImageButton) v.findViewById(R.id.newQuestionButton);
		plusButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onNewQuestion();
			}
		});		
		
		// When the exam is not editable the add button is hidden, so onNewQuestion cannot be
		// reached from this view.
		if (!examsBaseActivity.isEditable())
			plusButton.setVisibility(View.GONE);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{				
				// Rows are drawn in list order, so the tapped position is the question's index.
				examsBaseActivity.examData.onQuestionChanged( position );				
			}
		});
		
		return v;
	}
	
	protected void onNewQuestion()
	{
		final ExamCreateNewQuestionDialogView createNewDialogView = new ExamCreateNewQuestionDialogView(getActivity());
		
		// Not cancelable, so the dialog closes only through its two buttons.
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						final ExamQuestionData newQuestionData = new ExamQuestionData();
						// The dialog view fills in the new question, including the type checked
						// below.
						createNewDialogView.updateExamQuestionData(newQuestionData);
						
						// open questions hold their text in a single answer node
						if (newQuestionData.type.equalsIgnoreCase("text"))
						{
							newQuestionData.answers.add(new QuestionNodeData());
						}
						
						// The returned index becomes the current question, so a new question is
						// shown as soon as it is created.
						int qNum = ExamsManager.get().addQuestion(newQuestionData);
						
						ExamsManager.get().currentExamData.onQuestionChanged( qNum );
						
						dialog.dismiss();
					}
				}).setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss();
					}
				});

		builder.setView(createNewDialogView);
		AlertDialog dialog = builder.show();
		
		// AlertDialog creates its buttons only once shown, so the button is fetched and disabled
		// after show. The dialog view gets it to enable when its input allows.
		Button plusDisplayed = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		plusDisplayed.setEnabled(false);
		createNewDialogView.setPositiveButton( plusDisplayed );
	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// Observers are attached only between onStart and onStopActions, so notifications sent
		// while stopped do not reach this fragment.
		ExamsManager.get().currentExamChanged.addObserver( currentExamDataChangedObserver );
		
		// With no exam loaded yet, only the exam-change observer is added; it subscribes to
		// question changes once an exam arrives.
		if (examsBaseActivity.examData != null)
		    examsBaseActivity.examData.getQuestionChanged().addObserver( questionChangedObserver );
		
		questionsAdapter.notifyDataSetChanged();
	}
	
	@Override
	public void onStop()
	{
	    super.onStop();
	    onStopActions();
	}
	
	/**
	 * Undoes what onStart added. Observable.deleteObserver ignores an observer that was never
	 * added, so calling this twice is harmless.
	 */
	public void onStopActions()
	{
	    if (examsBaseActivity.examData != null)
	        examsBaseActivity.examData.getQuestionChanged().deleteObserver( questionChangedObserver );
	    
	    ExamsManager.get().currentExamChanged.deleteObserver( currentExamDataChangedObserver );
	    
	    questionsAdapter.notifyDataSetChanged();
	}
	
    /**
     * Notifications may arrive off the UI thread, so the redraw is posted to it. If the fragment
     * is detached, getActivity returns null and the outer catch logs the resulting exception.
     */
    Observer questionChangedObserver = new Observer()
    {
        @Override
        public void update(Observable observable, final Object o)
        {
            try
            {
                getActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            questionsAdapter.notifyDataSetChanged();
                        }
                        catch(Exception e)
                        {
                            log.error("", e);
                        }
                    }
                });
            }
            catch (final Exception e)
            {
                log.error("", e);
            }
        }
    };  
	
    private Observer currentExamDataChangedObserver = new Observer()
    {
        @Override
        public void update(Observable observable, Object actionObject)
        {
            // The notification argument is the newly current exam; its question-change signal gets
            // the observer above before the list redraws.
            final ExamData observableExamData = (ExamData) actionObject;
            
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        observableExamData.getQuestionChanged().addObserver( questionChangedObserver );
                        
                        questionsAdapter.notifyDataSetChanged();
                    }
                    catch (Exception e)
                    {
                        log.error("", e);
                    }

                }
            };
            
            getActivity().runOnUiThread(runnable);
        }
    };
    
	/**
	 * Rows show only the question's 1-based number, so position 0 reads 1. getItem and getItemId
	 * return null and 0.
	 */
	class QuestionsAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			if (examsBaseActivity.examData == null)
				return 0;
			
			return examsBaseActivity.examData.examQuestions.size();
		}

		@Override
		public Object getItem(int i)
		{
			return null;
		}

		@Override
		public long getItemId(int i)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup viewGroup)
		{
					
			// Recycled rows are reused as is, since every row shows the same fields and only the
			// number changes.
			if (convertView == null)
				convertView = new ExamQuestionListItem(getActivity());			
			
			ExamQuestionListItem eqli = (ExamQuestionListItem) convertView;
			
			eqli.textViewExamQuestion.setTextSize( 30 );			
			eqli.textViewExamQuestion.setText(String.valueOf(position + 1));			
			
			return convertView;
		}
	}
}
