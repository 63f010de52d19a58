package org.bellalia.teacher;

/**
 * A student's answer to a quiz.
 */
public class QuizResponse {
	String from;
	int answer;

	public QuizResponse(String from, int answer) {
		this.from = from;
		this.answer = answer;
	}

	public String getFrom() {
		return from;
	}

	public int getAnswer() {
		return answer;
	}
}
