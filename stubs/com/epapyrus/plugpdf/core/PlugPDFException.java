package com.epapyrus.plugpdf.core;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public class PlugPDFException extends RuntimeException {
	public PlugPDFException(String message) {
		super(message);
	}

	public static class InvalidLicense extends PlugPDFException {
		public InvalidLicense(String message) {
			super(message);
		}
	}
}
