/*
 * Pairs the QuizData being answered with an int answer; the answer is zero after the no-argument
 * constructor.
 */
package org.bellalia.common.commands;

import org.bellalia.common.model.QuizData;

public class CommandReplyQuiz extends CommandBase {

	private static final long serialVersionUID = 1L;

	public CommandReplyQuiz(){}
	
	/**
	 * Stores both values as given; the answer is not checked against the quiz data.
	 */
	public CommandReplyQuiz(QuizData quistionQuizData, int anser) {
		
		this.quistionQuizData = quistionQuizData;
		this.answer = anser;
	}

	public QuizData getQuistionQuizData() {
		return quistionQuizData;
	}

	public void setQuistionQuizData(QuizData quistionQuizData) {
		this.quistionQuizData = quistionQuizData;
	}

	public int getAnswer() {
		return answer;
	}

	public void setAnswer(int answer) {
		this.answer = answer;
	}
	
	int answer = 0;
	QuizData quistionQuizData;
	
	@Override
	public String toString() {
		return "CommandReplyQuiz [quistionQuizData=" + quistionQuizData + ", answer=" + answer + "]";
	}
	
}
