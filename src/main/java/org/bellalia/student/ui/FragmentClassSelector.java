/*
 * Lists the known teachers from the Repository and lets the student join one. The list is filled
 * when the view is created and again in onStart. An observer on the Repository's user-added event
 * refreshes it on the UI thread whenever the new user's type is TEACHER. The observer is
 * registered in onCreateView and removed in onDestroy. A click checks activation and capacity
 * before calling changeClass and moving the actions pager to its first page.
 */
package org.bellalia.student.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.model.Repository;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;
import org.bellalia.student.TheachersArrayAdapter;

import radix.android.activationlib.AndroidActivationManager;

public class FragmentClassSelector extends Fragment {

	static Logger log = LoggerFactory.getLogger(FragmentClassSelector.class);
	private ListView listViewTeachers;
	private TheachersArrayAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.class_selector, container, false);

		// The adapter starts empty, and refreshTeachersList fills it right away.
		adapter = new TheachersArrayAdapter(getActivity(), new ArrayList<String>());

		refreshTeachersList(adapter);

		listViewTeachers = (ListView) v.findViewById(R.id.listViewTeachers);

		listViewTeachers.setAdapter(adapter);

		Repository.get().getOnUserAdded().addObserver(onUserAdderObserver );
		
		listViewTeachers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemCLicked,
					int pos, long id) {
				try {
					String  teacher = adapter.getItem(pos);
					// Under client activation, a teacher marked as non-activation is dropped from
					// the list with a toast and is not joined.
					if (AndroidActivationManager.get().isClientActivation()) {
						if (Repository.get().isNonActivationTeacher(teacher)) {
							Toast.makeText(getContext(), "Not activation teacher", Toast.LENGTH_LONG).show();
							adapter.remove(pos);
							adapter.notifyDataSetChanged();
							return;
						}
					}
					// A full class only shows a toast; the current class stays unchanged.
					if (Repository.get().isTeacherFull(teacher)) {
						Toast.makeText(getContext(), "class full", Toast.LENGTH_SHORT).show();
						return;
					}
				
					StudentClassControler.get().changeClass(teacher);
					
					// After switching class, the actions pager is moved back to its first page.
					MainFragmentsManager.get().getActionsViewPager().setCurrentItem(0);
				}catch(Exception e) {
					log.error("",e);
				}
			}
		});

		return v;
	};
	
	Observer onUserAdderObserver = new Observer() {
		
		@Override
		public void update(Observable observable, Object data) {
			try {
				// Only a newly added user of type TEACHER, matched without regard to case,
				// triggers a refresh.
				if (((ClientMetaDataBase)data).getUserData().getType()
						.equalsIgnoreCase("TEACHER")) {
						// A fragment that is not attached has no activity, so the update is
						// skipped.
						if (getActivity() == null){
							return ;
						}
						getActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								refreshTeachersList(adapter);
							}
						});
				}
			} catch (Exception e) {
				log.error("", e);
			}
		}
	};
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		try {
			Repository.get().getOnUserAdded().deleteObserver(onUserAdderObserver);
		}catch(Exception e) {
			log.error("",e);
		}
	};
	
	@Override
	public void onStart() {
		super.onStart();
		refreshTeachersList(adapter);
	}
	/**
	 * Clears the adapter before adding, so repeated refreshes replace the list instead of adding
	 * duplicates.
	 */
	private void refreshTeachersList(ArrayAdapter<String> _adapter) {
		ArrayList<String> teachers = Repository.get().getTeachers();
		_adapter.clear();
		_adapter.addAll(teachers);
	};
	
}
