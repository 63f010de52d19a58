/*
 * Holds one quiz with the answers received for it, at most one per student, and a running count
 * for each of the four options.
 */
package org.bellalia.teacher;

import java.util.ArrayList;

import org.bellalia.common.commands.CommandReplyQuiz;
import org.bellalia.common.model.QuizData;

public class QuizMetaData {
	
	ArrayList<QuizResponse> responses = new ArrayList<QuizResponse>();
	QuizData quiz;
	int[] resluts = new int[]{0,0,0,0}; //A,B,C,D

	public QuizMetaData(QuizData quiz) {
		this.quiz  = quiz;
	}
	public QuizMetaData() {
	}
	public QuizData getQuiz() {
		return quiz;
	}
	public ArrayList<QuizResponse> getResponses() {
		return responses;
	}
	/**
	 * The first reply from a user is final; later ones are ignored, and ids are compared
	 * case-insensitively. The response is added before the count, so an index outside 0 to 3 stays
	 * recorded but uncounted and throws.
	 */
	public void onResponse(String userId,CommandReplyQuiz commandReplyQuiz) {
		for (QuizResponse quizResponse : this.responses) {
			if(quizResponse.getFrom().equalsIgnoreCase(userId)){
				
				//TODO: enable seeing multiple answers, only one response and it's final.
				return;
			}
		}
		this.responses.add(new QuizResponse(
				userId,
				commandReplyQuiz.getAnswer()));
		this.resluts[commandReplyQuiz.getAnswer()]++;
	}
	public int getRes(int index) {
		return this.resluts[index];
	}
	
}
