package com.epapyrus.plugpdf.core;

import android.content.Context;

/**
 * Part of the stand-in for the PlugPDF SDK (a commercial PDF renderer no registry serves). Its
 * licence check cannot be made here, so PlugPDF.init always refuses the key and the viewer parts
 * refuse to open documents.
 */
public class PlugPDF {
	public static void init(Context context, String licenseKey) throws PlugPDFException {
		throw new PlugPDFException.InvalidLicense("the licence of this key cannot be checked");
	}

	public static void setUpdateCheckEnabled(boolean enabled) {
	}
}
