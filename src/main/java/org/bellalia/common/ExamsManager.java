/*
 * Keeps the exam being edited and the exam results that students submit, as one lazily created
 * instance reached through get(). Results are grouped in submits by exam name, and each change
 * fires one of the observables so that listeners can refresh. Call init before isTeacher or
 * bitmapSerializer are read, because until then they hold false and null.
 */
package org.bellalia.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandSendExam;
import org.bellalia.common.model.ExamData;
import org.bellalia.common.model.ExamQuestionData;
import org.bellalia.common.model.ExamResultData;
import org.bellalia.common.model.QuestionNodeData;
import org.bellalia.commons.tools.UscObservable;

public class ExamsManager {
	// define logger
	static Logger log=LoggerFactory.getLogger(ExamsManager.class);  

	/**
	 * Notified with no argument after each result is added, including the mock result that the
	 * constructor seeds.
	 */
	public UscObservable resultsChanged=new UscObservable();
	public UscObservable currentExamChanged=new UscObservable();
	public IBitmapSerializer bitmapSerializer;
	/**
	 * Keyed by exam name, and kept in insertion order so that getExamResult can turn a list
	 * position into an exam.
	 */
	public LinkedHashMap<String, ExamResultData> submits=new LinkedHashMap<String, ExamResultData>();
	private boolean isTeacher;
	public UscObservable onExamSubmited=new UscObservable();
	public ExamResultData currentExamResult;
	
	/**
	 * The JVM creates INSTANCE only when this class is first loaded, which happens on the first
	 * call to get(), and class loading is thread-safe.
	 */
	public static class Holder
    {
        static final ExamsManager INSTANCE = new ExamsManager();
    }


    public ExamData currentExamData;
	
	
    public static ExamsManager get()
    {
        return Holder.INSTANCE;
    }

    /**
     * Runs before init, so submits already holds one result under "mock studentA" for the exam
     * "mock exam mock-A", and it sits at index 0.
     */
    private ExamsManager() {
    	addExamResult("mock studentA", createMockExam(" mock-A"));
    }
    
    public void init(boolean isTeacher,IBitmapSerializer bitmapSerializer) {
    	this.isTeacher=isTeacher;	
    	this.bitmapSerializer=bitmapSerializer;
    }
    
    
   /**
    * Builds four questions of four answers, each worth 25, so a full mock exam totals 100.
    */
   public ExamData createMockExam(String tag){
    	ExamData examData=new ExamData("mock exam"+tag);
    	examData.examQuestions=new ArrayList<>();
    	// add 4 questions to mock exam
    	generateQuestion(tag, examData, 1);
    	generateQuestion(tag, examData, 2);
    	generateQuestion(tag, examData, 3);
    	generateQuestion(tag, examData, 4);
    	return examData;
    }
   
	/**
	 * For i=2 and tag " mock-A" this makes "question 2 mock-A" with answers "ans 21 mock-A"
	 * through "ans 24 mock-A". The correct and selected answers are drawn separately from 0 to 3,
	 * so mock grades change from run to run.
	 */
	private void generateQuestion(String tag, ExamData examData, int i) {
		ExamQuestionData examQuestionData=new ExamQuestionData("question "+i+tag);
		examQuestionData.type="multiple_choice";
		examQuestionData.questionNodeTitle=new QuestionNodeData("what what "+i+tag, examQuestionData);
		examQuestionData.answers=new ArrayList<QuestionNodeData>();
		examQuestionData.answers.add(new QuestionNodeData("ans "+i+"1"+tag, examQuestionData));
		examQuestionData.answers.add(new QuestionNodeData("ans "+i+"2"+tag, examQuestionData));
		examQuestionData.answers.add(new QuestionNodeData("ans "+i+"3"+tag, examQuestionData));
		examQuestionData.answers.add(new QuestionNodeData("ans "+i+"4"+tag, examQuestionData));
		examQuestionData.correctAnswer=new Random().nextInt(4);
		examQuestionData.gradeValue=25;
		examQuestionData.selectedAnswer=new Random().nextInt(4);
		examData.examQuestions.add(examQuestionData);
	}


	/**
	 * Returns the new question's index, which is size minus one, so adding a third question
	 * returns 2. currentExamData must already be set.
	 */
	public int addQuestion(ExamQuestionData examQuestionData) {
		try{
			currentExamData.examQuestions.add(examQuestionData);
		}catch(Exception e){
			log.error("" ,e);
		}
		return currentExamData.examQuestions.size()-1;
	}

	public void updateCurrentExamName(String name) {
		currentExamData.examName=name;
		currentExamData.getQuestionChanged().notifyObservers();
	}


	/**
	 * Observers of the old exam are removed first so they stop hearing question changes from an
	 * exam that is no longer current. examData must be non-null, because its own observable is
	 * notified at the end.
	 */
	public void setCurrentExamData(ExamData examData) {
		if(currentExamData!=null)
			currentExamData.getQuestionChanged().deleteObservers();
        currentExamData=examData;
        currentExamChanged.notifyObservers(currentExamData);
        currentExamData.getQuestionChanged().notifyObservers();
	}


	public boolean isTeacher() {
		return isTeacher;
	}


	/**
	 * resultsChanged fires inside addExamResult, before onExamSubmited gets the submitted exam.
	 */
	public void handleStudentSubmitExam(String studentName, CommandSendExam studentExam) {
		ExamData examData=studentExam.getExamData();
		addExamResult(studentName, examData);
		onExamSubmited.notifyObservers(examData);
	}


	/**
	 * The first submission for an exam name creates its ExamResultData, and each later submission
	 * with that name is added to the same entry.
	 */
	private void addExamResult(String studentName, ExamData examData) {
		ExamResultData examResultData=submits.get(examData.examName);
		if(examResultData==null){
			examResultData=new ExamResultData(examData, examData.examName);
			submits.put(examData.examName, examResultData);
		}
		examResultData.addResult(studentName, examData);
		resultsChanged.notifyObservers();
	}


	public void removeQuestion(ExamQuestionData selected) {
		currentExamData.examQuestions.remove(selected);
		currentExamData.onQuestionChanged(0);
	}


	/**
	 * Walks the keys in insertion order, so index 0 is the first exam name stored. A negative
	 * index or one past the end returns null.
	 */
	public ExamResultData getExamResult(int index) {
		int i=0;
		for (String examSetName : submits.keySet()) {
			if(i==index)
				return submits.get(examSetName);
			i++;
		}
		return null;
	}


}
