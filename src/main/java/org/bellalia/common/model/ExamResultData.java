/*
 * Collects every student's graded exam under the student's name, in the order added, and derives
 * class statistics from their total grades. These are the mean, the population standard deviation,
 * the median, per-question averages keyed by question name and a rank for each student. addResult
 * folds one new exam in incrementally, while gradeChanged rebuilds everything after a grade is
 * edited and then notifies ExamsManager's resultsChanged observers. The JsonIgnore maps hold
 * derived data that these methods rebuild, so they are left out of JSON.
 */
package org.bellalia.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bellalia.common.ExamsManager;

public class ExamResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String examName;
    /**
     * Keyed by student name; adding the same name again replaces that exam in the map.
     */
    public LinkedHashMap<String, ExamData> exams = new LinkedHashMap<String, ExamData>();
    public float avgGrade = 0f;
    public float standardDeviation = 0f;
    public float median = 0f;

    @JsonIgnore
    public LinkedHashMap<String,
            QuestionResultStats> questionResultStatsMap = new LinkedHashMap<String, QuestionResultStats>();

    @JsonIgnore
    public LinkedHashMap<String,
            ExamResultsStudentsStats> examResultsStudentsStatsLinkedHashMap = new
            LinkedHashMap<String, ExamResultsStudentsStats>();

    public ExamData examData;

    public ExamResultData(){

    }
    public ExamResultData(ExamData examData, String name) {
        this.examData = examData;
        this.examName = name;
    }

    @JsonIgnore
    public void gradeChanged(ExamData examData, ExamQuestionData question) {
        reCalcAllStats(question);
        ExamsManager.get().resultsChanged.notifyObservers();
    }

    /**
     * Question stats only ever accumulate, so all entries are dropped first to let them be
     * rebuilt from every result.
     */
    public void reCalcAllStats(ExamQuestionData question) {
        refreshStats();
        questionResultStatsMap.clear();
        for (ExamData exam : exams.values()) {
            updateQuestionsStats(exam);
        }
        calcStudentsStats();
    }

    @JsonIgnore
    private void calcStudentsStats() {
        examResultsStudentsStatsLinkedHashMap.clear();
        final ArrayList<ExamResultsStudentsStats> list = new ArrayList<ExamResultsStudentsStats>();
        // With no exams there is nothing to rank, and the first element read below would not
        // exist.
        if (exams.size() == 0){
            return;
        }
        for (Map.Entry<String, ExamData> e : exams.entrySet()) {
            ExamResultsStudentsStats stats = new ExamResultsStudentsStats(e.getKey(), e.getValue());
            list.add(stats);
        }

        // Sorts ascending, so the lowest total grade gets position 0.
        Collections.sort(list, new Comparator<ExamResultsStudentsStats>() {
            @Override
            public int compare(ExamResultsStudentsStats lhs, ExamResultsStudentsStats rhs) {
                return Float.compare(lhs.examData.totalGrade, rhs.examData.totalGrade);
            }
        });

        // Equal grades share a position
        int pos = 0;
        // pos rises only when a strictly higher grade appears: totals 3, 5, 5, 8 give positions 0,
        // 1, 1, 2.
        float lastGrade = list.get(0).examData.totalGrade;

        for (ExamResultsStudentsStats stats : list) {
            if (stats.examData.totalGrade > lastGrade) {
                pos++;
                lastGrade = stats.examData.totalGrade;
            }
            stats.pos = pos;
            // The map is filled in ascending grade order and keyed by student name.
            this.examResultsStudentsStatsLinkedHashMap.put(stats.student, stats);
        }
    }

    @JsonIgnore
    public void addResult(String name, ExamData examData) {
        //update resultData
        examData.resultData = this;
        // The total must be computed before refreshStats reads it.
        examData.calculateAnswers();
        this.exams.put(name, examData);
        refreshStats();
        // Adds only this exam's grades to the running per-question stats instead of rebuilding
        // them.
        updateQuestionsStats(examData);
        calcStudentsStats();
    }

    @JsonIgnore
    private void updateQuestionsStats(ExamData examData) {
        for (ExamQuestionData q: examData.examQuestions) {
            QuestionResultStats stats;
            // Questions with the same name in different exams share one entry.
            if (!this.questionResultStatsMap.containsKey(q.questionName)) {
                stats = new QuestionResultStats(q.questionName);
                this.questionResultStatsMap.put(q.questionName, stats);
            } else {
                stats = questionResultStatsMap.get(q.questionName);
            }
            stats.update(q);
        }
    }

    @JsonIgnore
    private void refreshStats() {
        // The average must come first because calcStandardDeviation reads avgGrade.
        avgGrade = calcAvg();
        standardDeviation = calcStandardDeviation();
        median = calcMedian();
    }

    @JsonIgnore
    private float calcMedian() {
        float[] vFloats = new float[exams.values().size()];
        int i = 0;
        for (ExamData exam : exams.values()) {
            vFloats[i] = exam.totalGrade;
            i++;
        }
        Arrays.sort(vFloats);
        // An odd count takes the middle value and an even count averages the two middle values: 2,
        // 4, 6 gives 4, and 2, 4, 6, 8 gives 5.
        int middle = vFloats.length / 2;

        if (vFloats.length % 2 == 1) {
            return vFloats[middle];
        } else {
            return (vFloats[middle-1] + vFloats[middle]) / 2.0f;
        }
    }

    @JsonIgnore
    private float calcStandardDeviation() {
        float sum = 0;
        for (ExamData e : exams.values()) {
            sum += Math.pow((e.totalGrade - this.avgGrade), 2);
        }
        // Divides by the number of exams, not one less: grades 2, 4, 6 with mean 4 give sqrt(8/3),
        // about 1.63.
        return (float) Math.sqrt(sum / exams.values().size());
    }

    @JsonIgnore
    private float calcAvg() {
        float sum = 0;
        for (ExamData e : exams.values()) {
            sum += e.totalGrade;
        }
        return sum / exams.values().size();
    }

    @JsonIgnore
    public String getExamStudentResult(int position) {
        int i = 0;
        for (String key : exams.keySet()) {
            if (i == position){
                return key;
            }
            i++;
        }
        return null;
    }
}
