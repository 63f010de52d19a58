/*
 * Dialog content for creating or editing an exam question: it inflates the question layout, keeps
 * its name, content and grade fields, type radio buttons and OK button, and copies data to and
 * from an ExamQuestionData. One TextWatcher on the three text fields enables the positive button
 * only while all three are non-empty. That button must be handed in through setPositiveButton;
 * until then edits change nothing.
 */
package org.bellalia.common.exams;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import org.bellalia.common.R;
import org.bellalia.common.model.ExamQuestionData;

public class ExamCreateNewQuestionDialogView extends LinearLayout {
	public EditText editTextQuestionName;
	public EditText	editTextQuestionContent;
	public RadioButton radioButtonMultiple;
	public RadioButton radioButtonText;
	public EditText gradeEditText;
	public Button buttonOK;
	private AlertDialog alertDialog;
	/**
	 * Null until setPositiveButton is called; the watcher checks for null, so edits made before
	 * then are ignored.
	 */
	private Button buttonPositiveButton;

	public ExamCreateNewQuestionDialogView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExamCreateNewQuestionDialogView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExamCreateNewQuestionDialogView(Context context) {
		super(context);
		init(context);
	}

	public void init(Context context) {
		this.setOrientation(LinearLayout.VERTICAL);
	
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		LinearLayout view = (LinearLayout)layoutInflater.inflate(R.layout.exam_create_new_question_dialog_layout, this);
		editTextQuestionName = (EditText)view.findViewById(R.id.editTextQuestionName);
		editTextQuestionContent = (EditText)view.findViewById(R.id.editTextQuestionContent);
		radioButtonMultiple = (RadioButton)view.findViewById(R.id.radioButtonMultiple);
		radioButtonText = (RadioButton)view.findViewById(R.id.radioButtonText);
		gradeEditText = (EditText)view.findViewById(R.id.gradeEditText);
		buttonOK = (Button)view.findViewById(R.id.buttonOK);
		
		// Each field gets the same watcher, so any edit re-checks all three fields, not only the
		// changed one.
		gradeEditText.addTextChangedListener(textWatcher);
		editTextQuestionContent.addTextChangedListener(textWatcher);
		editTextQuestionName.addTextChangedListener(textWatcher);		
	}
	
	TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		// Example: name Q1, content filled, grade empty gives isReady false and disables the
		// button; typing 5 in grade enables it.
		@Override
		public void afterTextChanged(Editable s) {
			if(buttonPositiveButton!=null){
				if(isReady()){
				   buttonPositiveButton.setEnabled(true);
				}
				else{
					buttonPositiveButton.setEnabled(false);
				}
			}
		}
	};
	
	
	protected boolean isReady() {
		return !gradeEditText.getText().toString().isEmpty() && !editTextQuestionContent.getText().toString().isEmpty() && !editTextQuestionName.getText().toString().isEmpty();
	}
	
	public void setAlertDialog(AlertDialog alertDialog) {
		this.alertDialog = alertDialog;
	}
	
	/**
	 * Returns the type strings that setExamQuestionData and the body-view factory compare against,
	 * or unknown when neither button is checked.
	 */
	public String getType() {
		if(radioButtonMultiple.isChecked()) {
			return "multiple_choice";
		} else if (radioButtonText.isChecked()) {
			return "text";
		}
		return "unknown";
	}
	
	public void setExamQuestionData(ExamQuestionData examQuestionData) {
		editTextQuestionName.setText(examQuestionData.questionName);
		editTextQuestionContent.setText(examQuestionData.questionNodeTitle.text);
		// The cast drops any fractional part, so a grade of 7.5 would display as 7.
		gradeEditText.setText(Integer.toString((int)examQuestionData.gradeValue));		
		if(examQuestionData.type.equalsIgnoreCase("multiple_choice")){
			radioButtonMultiple.setChecked(true);
		}
		else if(examQuestionData.type.equalsIgnoreCase("text")){
			radioButtonText.setChecked(true);
		}
	}
	
	public void updateExamQuestionData(ExamQuestionData examQuestionData) {
		examQuestionData.setQeustionName(editTextQuestionName.getText().toString());
		examQuestionData.questionNodeTitle.text = editTextQuestionContent.getText().toString();
		// parseInt throws NumberFormatException when the grade text is empty or not an integer, so
		// call this only when the field holds digits.
		examQuestionData.gradeValue = Integer.parseInt(gradeEditText.getText().toString());
		examQuestionData.type = getType();
	}
	
	public void setPositiveButton(Button positiveButtonView) {
		this.buttonPositiveButton = positiveButtonView;
	}
}
