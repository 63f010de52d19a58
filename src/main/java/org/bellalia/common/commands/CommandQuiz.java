package org.bellalia.common.commands;

import org.bellalia.common.model.QuizData;

public class CommandQuiz extends CommandBase {

	private static final long serialVersionUID = 1L;
	
	public QuizData getQuizData() {
		return quizData;
	}

	QuizData quizData;
	/**
	 * This is the only constructor, so quiz data must be supplied up front.
	 */
	public CommandQuiz(QuizData data) {
		this.quizData = data;
		
	}
	
	@Override
	public String toString() {
		return "CommandQuiz [quizData=" + quizData + "]";
	}
	
}
