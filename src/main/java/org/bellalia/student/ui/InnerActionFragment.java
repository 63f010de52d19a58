/*
 * Shows the inner action screen by inflating its layout, with an empty public constructor and no
 * view logic.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.bellalia.student.R;

public class InnerActionFragment extends Fragment {

	public InnerActionFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_inner_action, container, false);
	}
}
