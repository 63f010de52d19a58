package com.epapyrus.plugpdf.core.viewer;

import android.graphics.Bitmap;

import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;

import java.util.List;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public interface PageViewListener {
	void onPageLoadFinish(int pageIdx);

	void cachePageBitmap(int pageIdx, Bitmap bitmap);

	void onAnnotationEdited(int pageIdx, List<BaseAnnot> annots, int deep);

	void onFieldList(int pageIdx, List<BaseField> formList);

	void onAnnotationList(int pageIdx, List<BaseAnnot> annotationList);
}
