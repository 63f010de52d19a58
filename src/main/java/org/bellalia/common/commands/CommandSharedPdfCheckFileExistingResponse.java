/*
 * Extends the check command with a studentID and an isFileExists flag, which default to null and
 * false.
 */
package org.bellalia.common.commands;

public class CommandSharedPdfCheckFileExistingResponse extends CommandSharedPdfCheckFileExisting {

	private static final long serialVersionUID = 1L;
	String studentID;
	boolean isFileExists;

	public boolean isFileExists() {
		return isFileExists;
	}

	public void setFileExists(boolean isFileExists) {
		this.isFileExists = isFileExists;
	}

	public String getStudentID() {
		return studentID;
	}

	public void setStudentID(String studentID) {
		this.studentID = studentID;
	}

	public CommandSharedPdfCheckFileExistingResponse() {

	}

	/**
	 * Leaves session, studentID and isFileExists at null, null and false.
	 */
	public CommandSharedPdfCheckFileExistingResponse(String pdfPath) {
		super(pdfPath);
	}
	
	public CommandSharedPdfCheckFileExistingResponse(String pdfPath,String session) {
		super(pdfPath,session);
	}
	
	/**
	 * Fills all four values: path and session through the parent constructor, then the two reply
	 * fields.
	 */
	public CommandSharedPdfCheckFileExistingResponse(String pdfPath, String session, String studentID, boolean isFileExists) {
		super(pdfPath,session);
		this.studentID = studentID;
		this.isFileExists = isFileExists;
	}

}
