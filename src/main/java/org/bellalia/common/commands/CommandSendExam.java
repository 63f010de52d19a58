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

	/**
	 * Null after the no-argument constructor until setExamData is called.
	 */
	ExamData examData;

	public CommandSendExam() {
	}
	
	public CommandSendExam(ExamData examData) {
		this.examData = examData;
	}
	
}
