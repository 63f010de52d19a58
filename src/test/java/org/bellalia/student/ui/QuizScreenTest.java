/*
 * Covers the student's quiz view in two ways: through a running student that receives quiz
 * commands from the teacher, and through a bare QuizHelperBase whose state is saved to a Bundle
 * and restored. The first test checks that the answers fill the letter boxes, that an unused
 * fourth box is hidden, and that the picked box is reported back as a zero-based index. It then
 * checks that a selection on a box the next quiz does not use falls back to the first answer. The
 * second test checks that restoring keeps a selection that sits after a blank answer.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;

import org.bellalia.common.commands.CommandQuiz;
import org.bellalia.common.commands.CommandReplyQuiz;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.ui.QuizHelperBase;
import org.bellalia.student.R;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

@RunWith(RobolectricTestRunner.class)
public class QuizScreenTest {

	@Test
	public void aQuizShowsAndTheChosenAnswerGoesBack() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		MainActivity main = student.main.get();

		student.teacher.send(student.id(), new CommandQuiz(new QuizData("2+2?", 1, new String[] { "3", "4", "5" })));
		student.waitFor(() -> main.findViewById(R.id.editTextQuestion) != null
				&& "2+2?".equals(((EditText) main.findViewById(R.id.editTextQuestion)).getText().toString()), "the question");
		// The second answer, "4", lands in box B, and with only three answers box D is hidden.
		assertEquals("4", ((EditText) main.findViewById(R.id.editTextQuizB)).getText().toString());
		assertEquals(View.INVISIBLE, main.findViewById(R.id.editTextQuizD).getVisibility());

		main.findViewById(R.id.editTextQuizB).performClick();
		main.findViewById(R.id.buttonQuizGo).performClick();
		CommandReplyQuiz reply = student.arrived(CommandReplyQuiz.class);
		// Box B is reported as index 1.
		assertEquals(1, reply.getAnswer());
		assertEquals("2+2?", reply.getQuistionQuizData().getQuestion());

		// a choice left on the fourth answer does not stay on it when the next quiz has three
		student.teacher.send(student.id(), new CommandQuiz(new QuizData("3+3?", 0, new String[] { "6", "7", "8", "9" })));
		student.waitFor(() -> "3+3?".equals(((EditText) main.findViewById(R.id.editTextQuestion)).getText().toString()), "the second question");
		main.findViewById(R.id.editTextQuizD).performClick();
		student.teacher.send(student.id(), new CommandQuiz(new QuizData("1+1?", 0, new String[] { "2", "3", "4" })));
		student.waitFor(() -> "1+1?".equals(((EditText) main.findViewById(R.id.editTextQuestion)).getText().toString()), "the third question");
		main.findViewById(R.id.buttonQuizGo).performClick();
		// Two replies in total: the first from box B, and the second from the third quiz, where
		// the D choice no longer applies.
		student.waitFor(() -> student.atTeacher.stream().filter(c -> c instanceof CommandReplyQuiz).count() == 2, "the second reply");
		// skip(1) takes the second reply; its answer 0 shows the selection moved to box A.
		assertEquals(0, student.atTeacher.stream().filter(c -> c instanceof CommandReplyQuiz).map(c -> ((CommandReplyQuiz) c).getAnswer()).skip(1).findFirst().get().intValue());
	}

	/**
	 * Builds a helper outside any screen: loadQuiz is bound to the two-argument form with false,
	 * and onCreateView runs with no container or saved state so the answer buttons exist.
	 */
	static QuizHelperBase quizHelper() {
		QuizHelperBase helper = new QuizHelperBase() {
			@Override
			public void loadQuiz(QuizData quizData) {
				loadQuiz(quizData, false);
			}
		};
		helper.onCreateView(LayoutInflater.from(RuntimeEnvironment.getApplication()), null, null);
		return helper;
	}

	@Test
	public void aRestoredQuizKeepsTheChosenAnswerPastABlankOne() {
		QuizHelperBase helper = quizHelper();
		helper.editTextQuestion.setText("Which?");
		helper.buttons.get(0).setText("A");
		helper.buttons.get(2).setText("C");
		// Box B stays blank, so the chosen C sits after a blank answer.
		helper.buttons.get(2).getEditText().performClick();
		Bundle saved = new Bundle();
		helper.onSaveInstanceState(saved);

		QuizHelperBase restored = quizHelper();
		restored.onActivityCreated(saved);
		assertEquals("C", restored.selectedAnswerButton.getAnswer());
	}
}
