/*
 * Wizard page whose answer is a list of chosen strings kept under the "_" key of the inherited
 * page data. Review shows the list as one comma-joined line, and the page counts as complete once
 * at least one item is chosen.
 */
package org.bellalia.commontools.ui.wizard.model;

import android.support.v4.app.Fragment;

import java.util.ArrayList;

import org.bellalia.commontools.ui.wizard.MultipleChoiceFragment;

public class MultipleFixedChoicePage extends SingleFixedChoicePage {
    public MultipleFixedChoicePage(ModelCallbacks callbacks, String title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return MultipleChoiceFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest) {
        StringBuilder sb = new StringBuilder();
        // Selections are joined with ", " only between items, so ["A","B"] becomes "A, B"; a null
        // or empty list gives an empty summary, but the review item is still added.
        ArrayList<String> selections = mData.getStringArrayList("_");
        if (selections != null && selections.size() > 0) {
            for (String selection : selections) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(selection);
            }
        }

        dest.add(new ReviewItem(getTitle(), sb.toString(), getKey()));
    }

    @Override
    public boolean isCompleted() {
        ArrayList<String> selections = mData.getStringArrayList("_");
        return selections != null && selections.size() > 0;
    }
}
