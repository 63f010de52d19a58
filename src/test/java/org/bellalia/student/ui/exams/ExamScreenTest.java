/*
 * Sends a two-question exam to a running student and opens the exam screen from the intent this
 * starts. The test answers both questions and submits from the menu. The answered exam comes back
 * to the teacher as a CommandSendExam. The choice is stored as an index, and the open answer is
 * stored as text in the question's single answer node.
 */
package org.bellalia.student.ui.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.bellalia.common.commands.CommandSendExam;
import org.bellalia.common.model.ExamData;
import org.bellalia.common.model.ExamQuestionData;
import org.bellalia.common.model.QuestionNodeData;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

@RunWith(RobolectricTestRunner.class)
public class ExamScreenTest {

	@Test
	public void anExamOpensIsAnsweredAndGoesBackOnSubmit() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		student.teacher.send(student.id(), new CommandSendExam(exam()));

		ExamsStudentActivity screen = Robolectric.buildActivity(ExamsStudentActivity.class, student.started(ExamsStudentActivity.class))
				.setup().get();
		ListView answers = screen.findViewById(R.id.listViewExamAnswers);
		assertEquals(2, answers.getCount());
		TextView title = screen.findViewById(R.id.examQuestionNodeViewExamTitle).findViewById(R.id.textViewExamNodeText);
		// Child 1 of the answer list is the second answer, "4"; the width checks show that the
		// title and the answer were laid out.
		TextView answer = answers.getChildAt(1).findViewById(R.id.textViewExamNodeText);
		assertEquals("2+2? 4", title.getText() + " " + answer.getText());
		assertTrue(title.getWidth() > 0 && answer.getWidth() > 0);
		// Clicking the radio button in the adapter's view for position 1 marks the second answer,
		// which is reported as 1.
		answers.getAdapter().getView(1, null, answers).findViewById(R.id.radioButton).performClick();

		ListView questions = screen.findViewById(R.id.exam_questions_lv);
		// Position 1 of the question list opens the text question, whose edit box takes the typed
		// answer.
		questions.performItemClick(null, 1, 0);
		((EditText) screen.findViewById(R.id.editText1)).setText("Eight");

		shadowOf(screen).clickMenuItem(R.id.menu_exam_submit);
		ExamData answered = student.arrived(CommandSendExam.class).getExamData();
		assertEquals(1, answered.examQuestions.get(0).getSelectedAnswer());
		assertEquals("Eight", answered.examQuestions.get(1).answers.get(0).text);
	}

	private static ExamData exam() {
		ExamData exam = new ExamData("Arithmetic");
		ExamQuestionData choice = question("2+2?", ExamQuestionData.QUESTION_TYPE_MULTIPLE_CHOICE);
		choice.answers.add(new QuestionNodeData("3", choice));
		choice.answers.add(new QuestionNodeData("4", choice));
		ExamQuestionData open = question("4+4?", ExamQuestionData.QUESTION_TYPE_TEXT);
		// The text question starts with one empty answer node, and the typed text ends up there.
		open.answers.add(new QuestionNodeData("", open));
		exam.examQuestions = new ArrayList<>();
		exam.examQuestions.add(choice);
		exam.examQuestions.add(open);
		return exam;
	}

	private static ExamQuestionData question(String text, String type) {
		ExamQuestionData question = new ExamQuestionData(text);
		question.type = type;
		question.questionNodeTitle = new QuestionNodeData(text, question);
		question.gradeValue = 50;
		return question;
	}
}
