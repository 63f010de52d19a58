/*
 * Vertical LinearLayout that inflates the new-answer dialog layout into itself and exposes its
 * text field as editText; all three constructors run init.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.bellalia.common.R;

public class ExamCreateNewAnswerDialogView extends LinearLayout {
	

	public EditText editText;
	public ExamCreateNewAnswerDialogView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExamCreateNewAnswerDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExamCreateNewAnswerDialogView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
	
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// Inflating with this as root attaches the content here and returns this view itself,
		// which is why the cast to LinearLayout holds.
		LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.exam_create_new_answer_dialog_layout, this);
		editText = (EditText)view.findViewById(R.id.newAnswerEditText);		
	}			

}
