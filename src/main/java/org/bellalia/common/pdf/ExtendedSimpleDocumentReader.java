/*
 * Extends the PlugPDF document reader so that each page change, after the reader handles it, is
 * also published to onGoToPage observers as a GoToPageData with the page and page count.
 */
package org.bellalia.common.pdf;

import android.app.Activity;

import com.epapyrus.plugpdf.SimpleDocumentReader;
import org.bellalia.commons.tools.UscObservable;

public class ExtendedSimpleDocumentReader extends SimpleDocumentReader {

    public UscObservable onGoToPage = new UscObservable();

    public ExtendedSimpleDocumentReader(Activity activity) {
        super(activity);

    }

    @Override
    public void onGoToPage(int page, int total_pages) {
        super.onGoToPage(page, total_pages);
        onGoToPage.notifyObservers(new GoToPageData(page, total_pages));
    }


}
