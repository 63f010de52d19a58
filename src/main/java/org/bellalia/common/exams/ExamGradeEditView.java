/*
 * Vertical LinearLayout that inflates the grade-editing layout and exposes its maximum-grade
 * label, grade entry field and Set button as public fields for callers to fill and wire up; all
 * three constructors route through init.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.bellalia.common.R;

public class ExamGradeEditView extends LinearLayout {

	private Context context;
	public Button buttonSet;
	public EditText editTextGiveGrade;
	public TextView textViewMaxGrade;
	
	public ExamGradeEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExamGradeEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExamGradeEditView(Context context) {
		super(context);
		init(context);
	}
		
	private void init( Context context) {
		this.context = context;
		setOrientation(LinearLayout.VERTICAL);
		// In a layout editor preview, init stops before inflating, so the three public fields stay
		// null there.
		if (isInEditMode()) return;
		LayoutInflater layoutInflaterFooter = LayoutInflater.from(context);
		LinearLayout view = (LinearLayout)layoutInflaterFooter.inflate(R.layout.exam_edit_grade_view_layout, this);
		textViewMaxGrade = (TextView)view.findViewById(R.id.textViewMaxGrade);
		editTextGiveGrade = (EditText)view.findViewById(R.id.editTextGiveGrade);
		buttonSet = (Button)view.findViewById(R.id.buttonSet);	
	}

	

	

}
