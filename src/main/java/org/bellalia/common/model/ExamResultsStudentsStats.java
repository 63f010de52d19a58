/*
 * Pairs a student name with that student's exam and rank, where pos 0 is the lowest total grade;
 * the exam itself is left out of JSON.
 */
package org.bellalia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

public class ExamResultsStudentsStats {
    public ExamResultsStudentsStats(){

    }

    public ExamResultsStudentsStats(String student, ExamData examData) {
        this.student = student;
        this.examData = examData;
    }

    public String student;
    public int pos;

    @JsonIgnore
    public ExamData examData;

}
