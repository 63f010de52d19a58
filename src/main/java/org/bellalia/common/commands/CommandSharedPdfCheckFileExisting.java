/*
 * Carries a pdfPath and a session string; the one-argument constructor sets only the path and
 * leaves session null, and both fields are package-visible for the response subclass.
 */
package org.bellalia.common.commands;

public class CommandSharedPdfCheckFileExisting extends CommandBase {
	private static final long serialVersionUID = 1L;
	String pdfPath;
	String session;
	
	public CommandSharedPdfCheckFileExisting(String pdfPath, String session) {
		this.pdfPath = pdfPath;
		this.session = session;
	}

	public String getSession() {
		return session;
	}

	public void setSession(String session) {
		this.session = session;
	}

	public CommandSharedPdfCheckFileExisting() {
	}

	public String getPdfPath() {
		return pdfPath;
	}

	public void setPdfPath(String pdfPath) {
		this.pdfPath = pdfPath;
	}

	public CommandSharedPdfCheckFileExisting(String pdfPath) {
		this.pdfPath = pdfPath;
	}
}
