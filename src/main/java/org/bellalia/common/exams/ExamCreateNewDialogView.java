/*
 * Vertical LinearLayout holding the new-exam dialog layout and publishing its single text field as
 * editText for callers to read; every constructor runs init.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.bellalia.common.R;

public class ExamCreateNewDialogView extends LinearLayout {

	public EditText editText;
	public ExamCreateNewDialogView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExamCreateNewDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExamCreateNewDialogView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
	
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		// With this as root the content is attached here and the returned view is this layout, so
		// the cast holds.
		LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.exam_create_new_exam_dialog_layout, this);
		editText = (EditText)view.findViewById(R.id.editText1);
		
	}			

}
