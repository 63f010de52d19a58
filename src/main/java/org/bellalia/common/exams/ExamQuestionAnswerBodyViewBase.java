/*
 * Abstract vertical LinearLayout for the answer part of an exam question, with a static factory
 * that picks the subclass from a type string. Subclasses supply getQuestionType and refresh; init
 * caches the type and the hosting ExamsBaseActivity.
 */
package org.bellalia.common.exams;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public abstract class ExamQuestionAnswerBodyViewBase extends LinearLayout{
	
	public String questionType;
	public ExamsBaseActivity examsBaseActivity;
	
	public ExamQuestionAnswerBodyViewBase(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public ExamQuestionAnswerBodyViewBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ExamQuestionAnswerBodyViewBase(Context context) {
		super(context);
		init(context);
	}
		
	public abstract String getQuestionType();

	public abstract void refresh();
	
	public void init(Context context) {
		// The context must be an ExamsBaseActivity or this cast throws.
		examsBaseActivity = (ExamsBaseActivity) context;
		// This runs inside the superclass constructor, before subclass field initializers, so
		// getQuestionType must not depend on subclass fields.
		questionType = getQuestionType();
		setOrientation(VERTICAL);		
	}
	
	public static ExamQuestionAnswerBodyViewBase createExamQuestionAnswerBodyView(String questionType,  Context context) {
		ExamQuestionAnswerBodyViewBase examQuestionAnswerBodyViewBase = null;
		// Matching ignores case; any other type string yields null, and a null type throws
		// NullPointerException.
		if(questionType.equalsIgnoreCase("text")) {
			examQuestionAnswerBodyViewBase = new ExamQuestionAnswerBodyViewOpenQuestion(context);
		}
		else if(questionType.equalsIgnoreCase("multiple_choice")){
			ExamQuestionAnswerBodyViewMultiple examQuestionAnswerBodyViewMultiple = new ExamQuestionAnswerBodyViewMultiple(context);
			if(!((ExamsBaseActivity)context).isEditable()) {
				examQuestionAnswerBodyViewMultiple.plusButton.setVisibility(View.GONE);
			}
			examQuestionAnswerBodyViewBase = examQuestionAnswerBodyViewMultiple;
		}
		return examQuestionAnswerBodyViewBase;
	}

	
}
