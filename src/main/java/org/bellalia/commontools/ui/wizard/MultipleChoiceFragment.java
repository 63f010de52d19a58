package org.bellalia.commontools.ui.wizard;

import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The screen of a wizard page on which several choices are picked; the page is named by its key.
 */
public class MultipleChoiceFragment extends Fragment {

	public static MultipleChoiceFragment create(String key) {
		Bundle args = new Bundle();
		args.putString("key", key);
		MultipleChoiceFragment fragment = new MultipleChoiceFragment();
		fragment.setArguments(args);
		return fragment;
	}
}
