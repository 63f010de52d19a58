/*
 * Serializable holder of a question, its answer texts and the number of the right answer, with
 * getters and no setters.
 */
package org.bellalia.common.model;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A quiz question, its answers and the serial of the right answer.
 */
public class QuizData implements Serializable {
	private static final long serialVersionUID = 1L;

	String question;
	int answer;
	String[] answers;

	public QuizData() {
	}

	public QuizData(String question, int answer, String[] answers) {
		this.question = question;
		this.answer = answer;
		this.answers = answers;
	}

	public String getQuestion() {
		return question;
	}

	public int getAnswer() {
		return answer;
	}

	public String[] getAnswers() {
		return answers;
	}

	@Override
	public String toString() {
		// Arrays.toString lists the answer texts themselves, and prints null when answers is null.
		return "QuizData [question=" + question + ", answer=" + answer + ", answers=" + Arrays.toString(answers) + "]";
	}
}
