/*
 * Wraps one QuizData supplied at construction; there is no no-argument constructor and no setter,
 * and toString includes the data's own string.
 */
package org.bellalia.common.commands;

import org.bellalia.common.model.QuizData;

public class CommandQuiz extends CommandBase {

	private static final long serialVersionUID = 1L;
	
	public QuizData getQuizData() {
		return quizData;
	}

	QuizData quizData;
	public CommandQuiz(QuizData data) {
		this.quizData = data;
		
	}
	
	@Override
	public String toString() {
		return "CommandQuiz [quizData=" + quizData + "]";
	}
	
}
