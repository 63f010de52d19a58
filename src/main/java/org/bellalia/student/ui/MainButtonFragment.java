/*
 * Supplies page 0 of the main activity's pager by inflating the button-panel layout.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.bellalia.student.R;

public class MainButtonFragment extends Fragment {
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        // False attachToRoot, since the fragment framework adds the returned view itself.
        View rootView = inflater.inflate(
                R.layout.fragment_main_button, container, false);
        return rootView;
    }
}
