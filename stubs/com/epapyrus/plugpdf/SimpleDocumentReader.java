package com.epapyrus.plugpdf;

import android.app.Activity;
import android.util.SparseArray;

import com.epapyrus.plugpdf.core.viewer.PageViewListener;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public class SimpleDocumentReader {
	private SimpleDocumentReaderListener listener;
	private PageViewListener pageViewListener;

	public SimpleDocumentReader(Activity activity) {
	}

	public void setListener(SimpleDocumentReaderListener listener) {
		this.listener = listener;
	}

	public void setPageViewListener(PageViewListener pageViewListener) {
		this.pageViewListener = pageViewListener;
	}

	public void openData(byte[] data, int length, String password) {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public void goToPage(int page) {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public void onGoToPage(int page, int totalPages) {
	}

	public Document getDocument() {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public ReaderView getReaderView() {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public interface Document {
		void exportAnnotToXFDF(String path);
	}

	public interface ReaderView {
		void importAnnotFromXFDF(String path);

		Display getPlugPDFDisplay();
	}

	public interface Display {
		SparseArray getChildViewList();
	}
}
