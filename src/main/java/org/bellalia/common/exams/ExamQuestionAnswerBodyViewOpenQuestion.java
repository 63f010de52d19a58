/*
 * Edits the text of the exam's current open question, which is kept in its first answer node, and
 * in the viewer lets a grader set the question's grade. Every edit is written straight into
 * answers.get(0).text. refresh copies that text back into the field and shows the grade editor
 * only when the hosting activity is an ExamViewerActivity. The Set button parses the typed grade,
 * refuses values above the question's gradeValue and otherwise passes it to updateGivenGrade. Both
 * the text path and refresh need the current question to hold at least one answer node.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.R;
import org.bellalia.common.model.ExamQuestionData;
import org.bellalia.common.model.QuestionNodeData;

import radix.android.tools.UITools;

public class ExamQuestionAnswerBodyViewOpenQuestion extends ExamQuestionAnswerBodyViewBase
{
	static Logger		log	    = LoggerFactory.getLogger(ExamQuestionAnswerBodyViewOpenQuestion.class);
	
	private EditText    editText;
	private ExamGradeEditView    examGradeEditView;

	private Context context;


	public ExamQuestionAnswerBodyViewOpenQuestion(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public ExamQuestionAnswerBodyViewOpenQuestion(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ExamQuestionAnswerBodyViewOpenQuestion(Context context)
	{
		super(context);
	}	
	
	@Override
	public void init(final Context context)
	{	
		this.context = context;
		
		super.init(context);
		
		// With this as root, the layout is attached here and inf_ret is this view.
		LinearLayout inf_ret = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.exam_question_answer_body_view_open_question_layout, this);
		
		editText = (EditText) inf_ret.findViewById(R.id.editText1);
		
		examGradeEditView = (ExamGradeEditView) inf_ret.findViewById(R.id.examGradeEditView1);
		
		examGradeEditView.buttonSet.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // An empty field does nothing. Text that is not a number makes parseFloat
                    // throw, and the catch below logs it without changing the grade.
                    String grade = examGradeEditView.editTextGiveGrade.getText().toString();
                    if (StringUtils.isEmpty(grade))
                        return;                    
                    float gradeNr = Float.parseFloat( grade );
                    
                    ExamQuestionData eqd = examsBaseActivity.examData.getCurrentQuestion();
                    // a grade above the question's maximum is rejected and the field reset
                    if ( gradeNr > eqd.gradeValue)
                    {
                        // For example, with gradeValue 5.0, entering 7 shows the maximum 5.0,
                        // resets the field and stores nothing.
                        UITools.AlertToastError( context, "Maximum grade is: " + Float.toString(eqd.gradeValue) );                        
                        examGradeEditView.editTextGiveGrade.setText( "0.0" );
                        return;
                    }                    
                                            
                    eqd.updateGivenGrade( gradeNr );
                }
                catch (Exception e)
                {
                    log.error("", e);
                }
            }
        });
		
		editText.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			@Override
			public void afterTextChanged(Editable s)
			{
				// Runs after every change, including the setText done in refresh, so the node
				// always holds the field's current text. answers.get(0) throws if the question has
				// no answer node.
				QuestionNodeData qnd = examsBaseActivity.examData.getCurrentQuestion().answers.get(0);
		        qnd.text = (editText.getText().toString());            
			}
		});
	}
	
	@Override
	public void refresh()
	{
		// Index 0 is the node that onNewQuestion in the question list adds for questions of type
		// text.
		QuestionNodeData qnd = examsBaseActivity.examData.getCurrentQuestion().answers.get(0);
		
		editText.setText(qnd.text);
		
		// The grade editor is shown only in the viewer activity. Both grades are shown in
		// Float.toString form, for example 5.0.
		boolean isViewer = examsBaseActivity instanceof ExamViewerActivity;
		
		if (isViewer)
		{
		    examGradeEditView.setVisibility( View.VISIBLE );
		    ExamQuestionData eqd = examsBaseActivity.examData.getCurrentQuestion();		    
		    float maxGrade   = eqd.gradeValue;
		    float givenGrade = eqd.givenGrade;

		    examGradeEditView.textViewMaxGrade.setText( Float.toString(maxGrade) );
		    examGradeEditView.editTextGiveGrade.setText( Float.toString(givenGrade) );
		}
		else
		{
		    examGradeEditView.setVisibility( View.GONE );
		}
	}

	@Override
	public String getQuestionType()
	{
		// Same string that onNewQuestion checks, case-insensitively, to decide whether to add the
		// text node.
		return "text";
	}
}
