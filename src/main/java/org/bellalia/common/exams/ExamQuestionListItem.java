/*
 * A single question row: a vertical LinearLayout that inflates its layout into itself and keeps
 * the text view into which the question list writes the question's number.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.R;

public class ExamQuestionListItem extends LinearLayout
{

	public TextView		textViewExamQuestion;
	static Logger		log	= LoggerFactory.getLogger(ExamQuestionListItem.class);

	public ExamQuestionListItem(Context context)
	{
		super(context);
		
		setOrientation( LinearLayout.VERTICAL );
		
		LayoutInflater   inflater      = LayoutInflater.from(context);
			
		// With this as root, the layout's views become children of this row and the call returns
		// this row.
		LinearLayout layout_return = (LinearLayout) inflater.inflate(R.layout.exam_question_list_item, this);
		
		textViewExamQuestion = (TextView) layout_return.findViewById(R.id.textViewExamQuestion);
	}
}
