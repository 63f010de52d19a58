/*
 * Shows a PDF with PlugPDF. onCreate initializes the library, reads the file named by the file
 * extra fully into memory and opens those bytes in an ExtendedSimpleDocumentReader. When loading
 * finishes, doLoadFinish jumps once to the page given by the goto extra. Annotations move in and
 * out as XFDF through temporary files in the app's data directory. fixFilePath, onNewAnnot and
 * getCode are hooks for subclasses.
 */
package org.bellalia.common.pdf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;

import com.epapyrus.plugpdf.SimpleDocumentReaderListener;
import com.epapyrus.plugpdf.core.PlugPDF;
import com.epapyrus.plugpdf.core.PlugPDFException;
import com.epapyrus.plugpdf.core.annotation.BaseAnnot;
import com.epapyrus.plugpdf.core.annotation.acroform.BaseField;
import com.epapyrus.plugpdf.core.viewer.DocumentState;
import com.epapyrus.plugpdf.core.viewer.PageView;
import com.epapyrus.plugpdf.core.viewer.PageViewListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import radix.android.tools.UITools;

public class PDFPlayerActivity extends Activity {
    static Logger log = LoggerFactory.getLogger(PDFPlayerActivity.class);
    public ExtendedSimpleDocumentReader extendedSimpleDocumentReader;
    public String pdfPath;
    private int gotoPage = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            PlugPDF.init(getApplicationContext(), getCode());
            PlugPDF.setUpdateCheckEnabled(false);
        } catch (Exception e) {
            Log.e("KS", "error ", e);
            // A license failure shows an error toast and finishes the activity. Any other failure
            // gets one retry after 100 ms, and if that also fails it is only logged.
            if (e instanceof PlugPDFException.InvalidLicense) {
                UITools.AlertToastError(this, "This is a trial version, please make sure there is an internet connection to open pdf");
                finish();
            } else {
                try {
                    Thread.sleep(100); // retry once after a short pause
                    PlugPDF.init(getApplicationContext(), getCode());
                    PlugPDF.setUpdateCheckEnabled(false);
                } catch (Exception e2) {
                    log.error("", e2);
                }
            }
        }

        // Expects the intent to carry extras; a missing file extra gives an empty path, whose read
        // fails and is logged.
        pdfPath = getIntent().getExtras().getString("file", "");
        pdfPath = fixFilePath(pdfPath);
        // The goto extra counts pages from 1 while the reader counts from 0. So goto=3 gives index
        // 2, and the default 0 gives -1, which doLoadFinish treats as no jump.
        gotoPage = getIntent().getExtras().getInt("goto", 0) - 1;
        byte[] bytes = null;
        try {
            bytes = FileUtils.readFileToByteArray(new File(pdfPath));
        } catch (Exception e) {
            log.error("", e);
        }
        // Without the file's bytes no reader is created, so the methods below that use
        // extendedSimpleDocumentReader need a successful load.
        if (bytes != null) {
            try {
                extendedSimpleDocumentReader = new ExtendedSimpleDocumentReader(this);
                extendedSimpleDocumentReader.setListener(new SimpleDocumentReaderListener() {
                    @Override
                    public void onLoadFinish(DocumentState.OPEN doc_status) {
                        doLoadFinish(doc_status);
                    }
                });
                extendedSimpleDocumentReader.openData(bytes, bytes.length, "");

                extendedSimpleDocumentReader.setPageViewListener(pageViewListener);
            } catch (Exception e) {
                Log.e("KS", "error ", e);

            }
        }

    }

    /**
     * Fixes the file path before initiating pdf view.
     *
     * @param pdf_path string path
     * @return set path
     */
    public String fixFilePath(String pdf_path) {
        return pdf_path;
    }

    public void doLoadFinish(DocumentState.OPEN doc_status) {
        log.debug("LoadFinish");

        // Resetting to -1 makes the jump happen only on the first load finish.
        if (gotoPage != -1) {
            extendedSimpleDocumentReader.goToPage(gotoPage);
            gotoPage = -1;
        }

    }

    /**
     * Exports the annotations as XFDF into a uniquely named temp file, reads it back as a string
     * and deletes the file.
     */
    public String getAnnotations() throws IOException {
        File f = new File(getApplicationContext().getApplicationInfo().dataDir + "/" + UUID.randomUUID().toString() + ".tmp");
        extendedSimpleDocumentReader.getDocument().exportAnnotToXFDF(f.getAbsolutePath());
        String s = FileUtils.readFileToString(f);
        f.delete();
        return s;
    }

    private PageViewListener pageViewListener = new PageViewListener() {


        @Override
        public void onPageLoadFinish(int i) {
            log.debug("onPageLoadFinish");

        }

        @Override
        public void cachePageBitmap(int i, Bitmap bitmap) {

        }

        @Override
        public void onAnnotationEdited(int page_idx, List<BaseAnnot> annots, int deep) {
            // This is the only listener callback that does more than log: each annotation edit
            // reaches the onNewAnnot hook.
            onNewAnnot();
        }

        @Override
        public void onFieldList(int pageIdx, List<BaseField> formList) {
            log.debug("onFieldList");
        }

        @Override
        public void onAnnotationList(int pageIdx, List<BaseAnnot> annotationList) {
            log.debug("onAnnotationList pageIdx : " + pageIdx);
        }
    };

    protected void onNewAnnot() {

    }

    /**
     * Writes the XFDF text to a temp file and imports it into the reader view. Synchronized keeps
     * concurrent calls on one activity from overlapping. A failed write throws before any import,
     * import errors are only logged, and the file is deleted either way.
     */
    public synchronized void loadAnnot(String xml) throws IOException {
        File f = new File(getApplicationContext().getApplicationInfo().dataDir + "/" + UUID.randomUUID().toString() + ".tmp");
        FileUtils.writeStringToFile(f, xml);
        try {
            extendedSimpleDocumentReader.getReaderView().importAnnotFromXFDF(f.getAbsolutePath());
        } catch (Exception e) {
            log.error("", e);
        }
        f.delete();
    }


    public void clearAnnot() {

        // Covers only the page views in the display's child view list. Each page has its own try,
        // so a failure skips just that page.
        SparseArray pages = extendedSimpleDocumentReader.getReaderView().getPlugPDFDisplay().getChildViewList();
        log.debug("found pages: " + pages.size());
        for (int g = 0; g < pages.size(); g++) {
            try {
                PageView pv = (PageView) pages.valueAt(g);
                log.debug("page:" + pv.getPageIdx());
                List<BaseAnnot> aa = pv.getAnnotList();
                // Annotations are copied into buff first, so removal never runs while iterating
                // the page's own list.
                ArrayList<BaseAnnot> buff = new ArrayList<BaseAnnot>();
                for (BaseAnnot a : aa) {
                    try {
                        log.debug("annot: " + a.getType());
                        buff.add(a);
                    } catch (Exception eex) {
                        log.error("", eex);
                    }
                }
                for (BaseAnnot a : buff) {
                    pv.removeView(a);
                    // Each annotation is removed both from the page view and from the PDF by its
                    // object id.
                    pv.removeAnnotFromPDF(a.getObjID());
                }

            } catch (Exception e1) {
                log.error("", e1);
            }
        }
    }

    /**
     * Supplies the license string passed to PlugPDF.init in onCreate; a subclass can override it.
     */
    public String getCode() {
        return "YOUR_PLUGPDF_LICENSE_KEY"; // PlugPDF license key
    }
}
