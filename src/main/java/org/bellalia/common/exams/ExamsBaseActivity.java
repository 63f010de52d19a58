/*
 * Base activity for exam screens that rebroadcasts every activity result to registered observers,
 * and supplies defaults that subclasses override for edit and viewer modes.
 */
package org.bellalia.common.exams;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ActivityResultData;
import org.bellalia.common.model.ExamData;
import org.bellalia.commons.tools.UscObservable;

public class ExamsBaseActivity extends FragmentActivity {

    static Logger log = LoggerFactory.getLogger(ExamsBaseActivity.class);
    /**
     * Static and shared by all instances, so observers such as node views see results from
     * whichever activity received them and must filter by request code themselves.
     */
    public static UscObservable onActivityResult = new UscObservable();

    public ExamData examData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        onActivityResult.notifyObservers(new ActivityResultData(requestCode, resultCode, data));
    }

    /**
     * Defaults to false, in which case the node context menu gets no items unless a subclass
     * returns true.
     */
    public boolean isEditable(){
        return false;
    }

    public boolean isViewer() {
        return false;
    }
}
