/*
 * Shows the class selection screen by inflating its layout, with no view setup or logic of its
 * own.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.bellalia.student.R;

public class ClassSelectFragment extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The view is inflated without attaching it, because the fragment manager adds it to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_class_select, container,
				false);

		return view;

	}

}
