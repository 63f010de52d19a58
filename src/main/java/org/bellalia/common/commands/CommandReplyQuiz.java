package org.bellalia.common.commands;

import org.bellalia.common.model.QuizData;

public class CommandReplyQuiz extends CommandBase {

	private static final long serialVersionUID = 1L;

	public CommandReplyQuiz(){}
	
	/**
	 * Pairs the answered question with the chosen answer; answer stays zero after the no-argument
	 * constructor.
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
		// Both fields appear here, so a null question prints as null.
		return "CommandReplyQuiz [quistionQuizData=" + quistionQuizData + ", answer=" + answer + "]";
	}
	
}
