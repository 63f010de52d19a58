package com.epapyrus.plugpdf.core.annotation;

import android.content.Context;
import android.view.View;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public class BaseAnnot extends View {
	public BaseAnnot(Context context) {
		super(context);
	}

	public String getType() {
		throw new IllegalStateException("PlugPDF is not licensed");
	}

	public int getObjID() {
		throw new IllegalStateException("PlugPDF is not licensed");
	}
}
