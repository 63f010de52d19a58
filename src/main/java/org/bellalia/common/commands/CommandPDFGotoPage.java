/*
 * Serializable command carrying a PDF path and a page number; pageIdx is stored as given, with no
 * range check against the document.
 */
package org.bellalia.common.commands;

/**
 * Turns the shared PDF to page pageIdx (counted from 1).
 */
public class CommandPDFGotoPage extends CommandBase {
	private static final long serialVersionUID = 1L;

	String pdfFilePath;
	int pageIdx;

	public CommandPDFGotoPage() {
	}

	public CommandPDFGotoPage(String pdfFilePath, int pageIdx) {
		this.pdfFilePath = pdfFilePath;
		this.pageIdx = pageIdx;
	}

	public String getPdfFilePath() {
		return pdfFilePath;
	}

	public int getPageIdx() {
		return pageIdx;
	}
}
