package com.epapyrus.plugpdf.core.viewer;

import android.content.Context;
import android.widget.FrameLayout;

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;

import java.util.List;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public class PageView extends FrameLayout {
	public PageView(Context context) {
		super(context);
	}

	public int getPageIdx() {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public List<BaseAnnot> getAnnotList() {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public void removeAnnotFromPDF(int objId) {
		throw new IllegalStateException("PlugPDF is not licensed");
	}
}
