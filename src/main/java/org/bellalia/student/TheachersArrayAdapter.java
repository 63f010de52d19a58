package org.bellalia.student;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The teachers found on the network, one row each, for the class selector.
 */
public class TheachersArrayAdapter extends ArrayAdapter<String> {

	public TheachersArrayAdapter(Context context, List<String> teachers) {
		super(context, android.R.layout.simple_list_item_1, teachers);
	}

	public void remove(int pos) {
		remove(getItem(pos));
	}
}
