package org.bellalia.common.commands;

/**
 * Opens a PDF from the student's downloads folder.
 */
public class CommandPDFOpen extends CommandBase {
	private static final long serialVersionUID = 1L;

	String pdfPath;

	public CommandPDFOpen() {
	}

	public CommandPDFOpen(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	public String getPdfPath() {
		return pdfPath;
	}
}
