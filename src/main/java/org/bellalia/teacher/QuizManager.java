/*
 * Keeps one process-wide set of quizzes, keyed by question text, and collects the students'
 * replies. startListen subscribes to the controller's incoming messages; each CommandReplyQuiz is
 * matched to a QuizMetaData by its question, the reply is recorded there, and onQuizDataChanged
 * fires. addQuiz registers a quiz and fires onQuizAdded with the question. The list and statistics
 * methods then read the recorded responses. The quiz map is a plain HashMap, written both from the
 * message observer and from addQuiz.
 */
package org.bellalia.teacher;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandReplyQuiz;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.net.UscMessage;
import org.bellalia.commons.tools.UscObservable;

public class QuizManager {
	static Logger log = LoggerFactory.getLogger(QuizManager.class);
	/**
	 * Answer indices 0 to 3 map to these letters; any other index throws when it is formatted.
	 */
	public static Character[] answersChars = new Character[]{'A','B','C','D'};
	
	UscObservable onQuizAdded = new UscObservable();
	UscObservable onQuizDataChanged = new UscObservable();
	public UscObservable getOnQuizDataChanged() {
		return onQuizDataChanged;
	}

	public UscObservable getOnQuizAdded() {
		return onQuizAdded;
	}

	/**
	 * Replacing the observable drops every observer registered on the old one.
	 */
	public void setOnQuizAdded(UscObservable onQuizAdded) {
		this.onQuizAdded = onQuizAdded;
	}
	/**
	 * Keyed by question text, so adding a quiz with the same question replaces the earlier one and
	 * its responses.
	 */
	HashMap<String,QuizMetaData> quizes = new HashMap<String, QuizMetaData>();
	/**
	 * The instance is created on the first call to get(), by the JVM's lazy class initialization.
	 */
	public static class Holder {
		static final QuizManager INSTANCE =  new QuizManager();
	}
	private QuizManager(){
		
	}
	public static QuizManager get(){
		return Holder.INSTANCE;
	}
	public void startListen(TeacherClassControllerBase teacherClassControllerBase) {
		try {
			teacherClassControllerBase.getConnectionManagerBase().getOnMessageArrived().addObserver(new Observer() {
				
				@Override
				public void update(Observable o, Object arg) {
					UscMessage uscMessage = (UscMessage) arg;
					if(uscMessage.getData() instanceof CommandReplyQuiz){
						handleCommandReplyQuiz(uscMessage, (CommandReplyQuiz) uscMessage.getData());
					}
				}
			});
		} catch (Exception e) {
			log.error("", e);
		}
	}
	private void handleCommandReplyQuiz(UscMessage uscMessage, CommandReplyQuiz replyQuiz) {
		// Replies are matched by question text alone; an unknown question is logged and dropped.
		QuizMetaData quizData = quizes.get(replyQuiz.getQuistionQuizData().getQuestion());
		if(quizData == null){
			log.warn("Unknown quiz response arrived: " + replyQuiz);
			return;
		}
		quizData.onResponse(uscMessage.getFrom(),replyQuiz);
		onQuizDataChanged.notifyObservers(quizData);
	}
	public void addQuiz(QuizData quiz){
		quizes.put(quiz.getQuestion(), new QuizMetaData(quiz));
		onQuizAdded.notifyObservers(quiz.getQuestion());
	}
	public void addQuiz(QuizMetaData quiz){
		quizes.put(quiz.getQuiz().getQuestion(), quiz);
		onQuizAdded.notifyObservers(quiz.getQuiz().getQuestion());
	}
	
	
	/**
	 * Each entry is formatted as letter-sender, for example answer 2 from s1 becomes "C-s1". An
	 * unknown question throws a NullPointerException.
	 */
	public ArrayList<String> getStudentResultsList(String question){
		QuizMetaData quizMetaData = this.quizes.get(question);
		ArrayList<String> ret = new ArrayList<String>();
		for (QuizResponse quizResponse : quizMetaData.getResponses()) {
			String s = answersChars[quizResponse.getAnswer()]+"-"+quizResponse.getFrom();
			ret.add(s);
		}
		return ret;
	}
	
	
	public int getRes(int index,String quizName){
		return this.quizes.get(quizName).getRes(index);
	}
	/**
	 * Returns the live key view, so it reflects later additions.
	 */
	public Collection<? extends String> getAllQuizes() {
		return this.quizes.keySet();
	}
	/**
	 * A snapshot computed once, at construction; later responses do not update it.
	 */
	public class QuizStats{
		ArrayList<String> studentsAnswers; 
		int[] answStats=new int[]{0,0,0,0};
		int[] answCounts=new int[]{0,0,0,0};//answers per option; answStats holds their percentages
		public QuizStats(QuizMetaData quizMetaData) {
			super();
			studentsAnswers = new ArrayList<String>();
			try{
			for (QuizResponse quizResponse : quizMetaData.getResponses()) {
				String s = answersChars[quizResponse.getAnswer()]+"-"+quizResponse.getFrom();
				studentsAnswers.add(s);
				answCounts[quizResponse.answer] = answCounts[quizResponse.answer]+1;
			}
			int totAnswers= 0;
			for (int i : answCounts) {
				totAnswers+=i;
			}
			// With no answers the percentages stay at zero, which also avoids dividing by zero.
			if(totAnswers == 0)return;
			for (int i = 0; i < answCounts.length; i++) {
				// Percentages are truncated. For counts 1, 1, 1, 0 the total is 3, each share is
				// 33.33 cut to 33, and the four sum to 99 rather than 100.
				int pers =  (int)((float)answCounts[i]/(float)totAnswers*100);
				answStats[i]=pers;
			}
			}catch (Exception e) {
				log.error("", e);
			}
		}
		public ArrayList<String> getStudentsAnswers() {
			return studentsAnswers;
		}
		public int[] getAnswStats() {
			return answStats;
		}
		public int[] getAnswCounts() {
			return answCounts;
		}	
	}
	
	/**
	 * For an unknown question the constructor's NullPointerException is caught inside QuizStats,
	 * giving an empty answer list and all-zero counts.
	 */
	public QuizStats getResultStatistics(String question){
		QuizMetaData quizMetaData = this.quizes.get(question);
				return new QuizStats(quizMetaData);
	}
	public QuizMetaData getQuiz(String question) {
		return this.quizes.get(question);
	}
}
