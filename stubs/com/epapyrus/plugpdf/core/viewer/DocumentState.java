package com.epapyrus.plugpdf.core.viewer;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public class DocumentState {
	public enum OPEN {
		SUCCESS, WRONG_PASSWD, FAILURE
	}
}
