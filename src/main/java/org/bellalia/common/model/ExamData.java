/*
 * Holds one exam: its ordered questions, the index of the question on screen and the total grade
 * summed over all questions. Changing the current question goes through onQuestionChanged, which
 * tells the observers of questionChanged. Grading goes through calculateAnswers; once
 * ExamResultData.addResult sets resultData, questionGradeChanged also refreshes the class-wide
 * statistics. Fields marked JsonIgnore, and the answer parent links, do not survive a JSON copy,
 * so afterLoad restores the links after loading.
 */
package org.bellalia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.commons.tools.UscObservable;

public class ExamData implements Serializable {
    static Logger log = LoggerFactory.getLogger(ExamData.class);

    public String examName;
    private static final long serialVersionUID = 1L;
    public List<ExamQuestionData> examQuestions = new ArrayList<ExamQuestionData>();
    public int currentQuestion = 0;
    public float totalGrade = 0;

    /**
     * Transient, so it is null after Java deserialization; getQuestionChanged recreates it on
     * demand.
     */
    @JsonIgnore
    private transient UscObservable questionChanged = new UscObservable();

    @JsonIgnore
    public ExamResultData resultData;

    public ExamData() {

    }
    public ExamData(String name) {
        this.examName = name;
    }

    @JsonIgnore
    public UscObservable getQuestionChanged() {
       if (questionChanged == null){
           questionChanged = new UscObservable();
       }
        return questionChanged;
    }

    public void onQuestionChanged(int currentQuestion){
        try {
            this.currentQuestion = currentQuestion;
            // Any exception from the observers is logged, not passed to the caller.
            this.questionChanged.notifyObservers();
        } catch (Exception e){
            log.error("", e);
        }
    }

    @JsonIgnore
    public ExamQuestionData getCurrentQuestion() {
        return examQuestions.get(currentQuestion);
    }

    @JsonIgnore
    public float getMaxPoints(){
        float maxPoints = 0;
        for(ExamQuestionData q : examQuestions){
            if (q.gradeValue > maxPoints){
                maxPoints = q.gradeValue;
            }
        }
        return  maxPoints;
    }

    public void prepareForSend() {
        for (ExamQuestionData question : examQuestions) {
            // Only the selection index is cleared; answerWasSelected keeps its value.
            question.selectedAnswer = -1;
        }
    }

    public void afterLoad(){
        for (ExamQuestionData question : examQuestions) {
            for(QuestionNodeData q: question.answers){
                q.parent = question;
            }
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Makes a deep copy by a JSON round trip, so ignored fields such as resultData come back
        // unset. Failures are logged, and null is returned instead of an exception.
        try {
            String json = JsonTools.get().ObjToString(this);
            return JsonTools.get().StrToObj(json, ExamData.class);
        } catch (Exception e){
            log.error("", e);
        }
        return null;
    }

    public void calculateAnswers(){
        totalGrade = 0;
        for(ExamQuestionData question : examQuestions){
            totalGrade += question.calcResult();
        }
    }

    public void questionGradeChanged(ExamQuestionData question) {
        // Exams not yet added to a result set have no statistics to update.
        if (resultData == null){
            return;
        }
        calculateAnswers();
        resultData.gradeChanged(this, question);
    }

    @JsonIgnore
    public boolean isReadyForSend() {
        for (ExamQuestionData question : examQuestions) {
            if (!question.isReadyForSend()){
                return false;
            }
        }
        return true;
    }
}
