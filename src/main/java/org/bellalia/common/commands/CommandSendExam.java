/*
 * Carries one ExamData, null after the no-argument constructor and otherwise set by the
 * one-argument constructor or setter.
 */
package org.bellalia.common.commands;

import org.bellalia.common.model.ExamData;

public class CommandSendExam extends CommandBase {

	private static final long serialVersionUID = 1L;
	

	public ExamData getExamData() {
		return examData;
	}

	public void setExamData(ExamData examData) {
		this.examData = examData;
	}

	ExamData examData;

	public CommandSendExam() {
	}
	
	public CommandSendExam(ExamData examData) {
		this.examData = examData;
	}
	
}
