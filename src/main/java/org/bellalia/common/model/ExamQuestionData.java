/*
 * Models one exam question: a title node, a list of answer nodes, the student's selected index,
 * the correct index and the points the question is worth. Selections are kept as indexes into
 * answers, so setTheSelectedAnswer and removeAnswer translate between answer nodes and indexes. In
 * teacher mode a selection also becomes the correct answer. calcResult and updateGivenGrade set
 * givenGrade, which ExamData sums into its total.
 */
package org.bellalia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ExamsManager;

public class ExamQuestionData  implements Serializable{
    static Logger log = LoggerFactory.getLogger(ExamQuestionData.class);

    public static final String QUESTION_TYPE_MULTIPLE_CHOICE = "multiple_choice";
    public static final String QUESTION_TYPE_TEXT = "text";
    public static final String QUESTION_TYPE_UNKNOWN = "unknown";

    private static final long serialVersionUID = 1L;
    public QuestionNodeData questionNodeTitle;
    public String questionName;
    public List<QuestionNodeData> answers = new ArrayList<QuestionNodeData>();
    /**
     * Indexes into answers; -1 means none.
     */
    public int selectedAnswer = -1;
    public int correctAnswer = -1;
    /**
     * Points for a correct answer; -1 until set.
     */
    public float gradeValue = -1;
    public float givenGrade = 0;
    public boolean answerWasSelected = false;
    public String type;
    public boolean isGradeChangedFlag;

    public ExamQuestionData(){
        this.questionNodeTitle = new QuestionNodeData("Question", this);

    }

    public ExamQuestionData(String name) {
        this.questionName = name;
        this.questionNodeTitle = new QuestionNodeData("Question", this);
    }

    public int getCorrectAnswer() {
        return correctAnswer;
    }

    public void setCorrectAnswer(int answer) {
        this.correctAnswer = answer;
    }

    public void setSelectedAnswer(int answer) {
        this.selectedAnswer = answer;
    }

    public List<QuestionNodeData> getAnswers() {
        return answers;
    }

    public void setAnswers(List<QuestionNodeData> answers) {
        this.answers = answers;
    }

    public QuestionNodeData getQuestionNodeTitle() {
        return questionNodeTitle;
    }

    public void setQuestionNodeTitle(QuestionNodeData questionNodeData) {
        this.questionNodeTitle = questionNodeData;
    }

    public String getQeustionName() {
        return questionName;
    }

    public void setQeustionName(String qeustionName) {
        this.questionName = qeustionName;
    }

    public int getSelectedAnswer() {
        return selectedAnswer;
    }

    public void setTheSelectedAnswer(QuestionNodeData data) {
        for (int i = 0; i < this.answers.size(); i++) {
            // Compares by identity, so only the very node object held in answers matches. If none
            // matches, the index is unchanged, but answerWasSelected still becomes true.
            if (this.answers.get(i) == data) {
                selectedAnswer = i;
                if (ExamsManager.get().isTeacher()){
                    correctAnswer = i;
                }
            }
        }
        this.answerWasSelected = true;
    }

    public void removeAnswer(QuestionNodeData answer) {
        QuestionNodeData prevAnswer = null;
        // The selected node is captured before removal because removing an earlier answer shifts
        // every later index down by one.
        if (selectedAnswer != -1){
            prevAnswer = this.answers.get(selectedAnswer);
        }
        this.answers.remove(answer);
        if (prevAnswer == answer) {
            // the selected answer itself is gone
            selectedAnswer = -1;
            if (ExamsManager.get().isTeacher()){
                correctAnswer = -1;
            }
        } else if (prevAnswer != null){
            // Looks the node up again to find its new index: with answers A, B, C and C selected
            // at 2, removing A leaves B, C and the selection becomes 1.
            this.setTheSelectedAnswer(prevAnswer);
        }
    }

    public float calcResult() {
        if (this.type.equalsIgnoreCase(QUESTION_TYPE_MULTIPLE_CHOICE)) {
            // A multiple-choice question earns its full value on a match. Otherwise, and for other
            // types, givenGrade keeps whatever was set before, such as a value from
            // updateGivenGrade.
            if (correctAnswer == selectedAnswer) {
                givenGrade = gradeValue;
            }
        }
        return givenGrade;
    }

    public void updateGivenGrade(float newgrade) {
        this.givenGrade = newgrade;
        // Records that the grade was set through this method.
        this.isGradeChangedFlag = true;
    }

    @JsonIgnore
    public boolean isReadyForSend() {
        // Multiple-choice questions need an answer picked; other types are always ready.
        if (this.type.equalsIgnoreCase(QUESTION_TYPE_MULTIPLE_CHOICE)) {
            return answerWasSelected;
        }
        return true;
    }

}
