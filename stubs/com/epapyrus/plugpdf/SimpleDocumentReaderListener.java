package com.epapyrus.plugpdf;

import com.epapyrus.plugpdf.core.viewer.DocumentState;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public interface SimpleDocumentReaderListener {
	void onLoadFinish(DocumentState.OPEN state);
}
