/*
 * Keeps a running average of the grades given for one question across students.
 */
package org.bellalia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

public class QuestionResultStats implements Serializable {
    private static final long serialVersionUID = 1L;

    public QuestionResultStats(){

    }
    public QuestionResultStats(String name){
        this.questionName = name;
    }

    public int count = 0;
    private String questionName;
    public float total = 0;
    public float gradeAvg;
    @JsonIgnore
    public void update(ExamQuestionData q) {
        count++;
        total += q.givenGrade;
        gradeAvg = total / count;
    }
}
