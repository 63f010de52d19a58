package org.bellalia.commontools.ui.wizard.model;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * A wizard page on which one of its choices is picked; the pick is kept in mData under "_". The
 * page's title is its key.
 */
public abstract class SingleFixedChoicePage {
	protected final ModelCallbacks mCallbacks;
	protected final Bundle mData = new Bundle();
	private final String mTitle;

	public SingleFixedChoicePage(ModelCallbacks callbacks, String title) {
		mCallbacks = callbacks;
		mTitle = title;
	}

	public String getKey() {
		return mTitle;
	}

	public String getTitle() {
		return mTitle;
	}

	public abstract Fragment createFragment();

	public void getReviewItems(ArrayList<ReviewItem> dest) {
		dest.add(new ReviewItem(getTitle(), mData.getString("_"), getKey()));
	}

	public boolean isCompleted() {
		return !TextUtils.isEmpty(mData.getString("_"));
	}
}
