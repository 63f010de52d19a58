/*
 * Shows the answers of the exam's current question as a list of rows, each with a radio button,
 * text and an optional picture, and lets the user add answers through a dialog. The inner adapter
 * reads examsBaseActivity.examData on every call instead of keeping its own copy. Adding an answer
 * to the question's list and calling notifyDataSetChanged is therefore all it takes to redraw, and
 * refresh does the same for changes made elsewhere. Each row gets a reference back to the adapter,
 * so selecting or deleting inside a row redraws the whole list and keeps the checked radio button
 * in step with selectedAnswer.
 */
package org.bellalia.common.exams;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.bellalia.common.ExamsManager;
import org.bellalia.common.R;
import org.bellalia.common.model.ExamQuestionData;
import org.bellalia.common.model.QuestionNodeData;

public class ExamQuestionAnswerBodyViewMultiple extends ExamQuestionAnswerBodyViewBase
{
	private ListView		listViewExamAnswers;
	private AnswersAdapter	answersAdapter;
	public ImageButton	    plusButton;


	public ExamQuestionAnswerBodyViewMultiple(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ExamQuestionAnswerBodyViewMultiple(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExamQuestionAnswerBodyViewMultiple(Context context)
	{
		super(context);
	}
	
	@Override
	public void init(Context context)
	{	
		super.init(context);
		
		// Inflating with a non-null root attaches the layout's views to this view and returns that
		// root, so inf_ret is this view and the lookups below search the newly attached children.
		LinearLayout inf_ret = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.exam_question_answer_body_view_multiple_layout, this);
		
		listViewExamAnswers = (ListView) inf_ret.findViewById(R.id.listViewExamAnswers);
		
		plusButton = (ImageButton) inf_ret.findViewById(R.id.newAnswerButton);
		
		plusButton.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
              onNewAnswer();
          }
      });

		// refresh and the add dialog both call into the adapter, so they need init to have run
		// first.
		answersAdapter = new AnswersAdapter();
		listViewExamAnswers.setAdapter( answersAdapter );        
	}
	
    /**
     * Only the positive button changes data, and it reads the typed text when it is pressed. The
     * negative listener does nothing, and the dialog closes through the builder's default button
     * handling.
     */
    protected void onNewAnswer()
    {
        final ExamCreateNewAnswerDialogView createNewDialogView = new ExamCreateNewAnswerDialogView( getContext() );

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        // The answer goes into the current question of the exam shown, and its row
                        // appears at once.
                        ExamQuestionData theQuestion = examsBaseActivity.examData.getCurrentQuestion();
                        // The text is not checked, so an empty entry still adds an answer with
                        // empty text.
                        QuestionNodeData qnd = new QuestionNodeData(createNewDialogView.editText.getText().toString(), theQuestion);
                        theQuestion.answers.add( qnd );
                        answersAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {

                    }
                });

        builder.setView(createNewDialogView);
        builder.show();
    }

	/**
	 * Only redraws; the adapter rereads the current question, so a switch of question needs
	 * nothing more.
	 */
	@Override
	public void refresh()
	{
		answersAdapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Position i maps straight to index i of the current question's answers. getItem and getItemId
	 * return null and 0 for every position.
	 */
	class AnswersAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			// No exam, or an exam with no questions, gives an empty list, so ListView never asks
			// getView for a row in those cases.
			if (examsBaseActivity.examData == null)
			{
				return 0; 
			}
			
			if (examsBaseActivity.examData.examQuestions.size() == 0)
			{
				return 0;
			}
			
			ExamQuestionData questionData = examsBaseActivity.examData.getCurrentQuestion();			

			return questionData.answers.size(); 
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
			// Looked up on every call, so rows always follow whichever question is current at draw
			// time.
			ExamQuestionData questionData = examsBaseActivity.examData.getCurrentQuestion();
			QuestionNodeData answerData   = questionData.answers.get(position); 
						
			// A row is built only when there is no recycled view. Setup that lasts for the row's
			// life happens here once: the radio button is made visible and, in the viewer,
			// disabled. Per-answer data is set below on every call.
			if (convertView == null)
			{
				ExamQuestionAnswerNodeView eqd = new ExamQuestionAnswerNodeView(examsBaseActivity);
				convertView = eqd;				
				eqd.init(examsBaseActivity);
				eqd.radioButton.setVisibility(View.VISIBLE);
				
				if (examsBaseActivity.isViewer())
				{
					eqd.radioButton.setEnabled(false); 
				}
			}
			
			// The adapter reference lets the row's own radio button and delete item redraw this
			// list.
			ExamQuestionNodeView eqnv = (ExamQuestionNodeView) convertView;
			eqnv.answersAdapter = this;
			
			eqnv.setQuestionNodeData(answerData);			
			eqnv.textViewExamNodeText.setTextSize(30);			
			eqnv.textViewExamNodeText.setText(answerData.text);			
			// At most one row is checked: the one whose position equals selectedAnswer. For
			// example, selectedAnswer 2 checks the third row, and a value outside 0 to count-1
			// checks none.
			eqnv.radioButton.setChecked( questionData.selectedAnswer == position );
			
			// Both branches set the image and its visibility, because a recycled row may still
			// hold the previous answer's picture.
			if (answerData.getTheBitmap() != null)
			{
				eqnv.imageView.setImageBitmap((Bitmap) answerData.getTheBitmap());
				eqnv.imageView.setVisibility(View.VISIBLE);
			}
			else
			{
				eqnv.imageView.setImageBitmap(null);
				eqnv.imageView.setVisibility(View.GONE);
			}
			
			return convertView;
		}
	}

	@Override
	public String getQuestionType()
	{
		return "multiple_choice";
	}
}
