/*
 * Shows a dialog listing the student names from Repository. Tapping a name stores it and closes
 * the dialog, and getSelStudent then returns that name.
 */
package org.bellalia.common.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.bellalia.common.R;
import org.bellalia.common.model.Repository;

public class StudentSelectDialog extends Dialog implements android.view.View.OnClickListener {

    private ListView listViewStudents;
    private ArrayAdapter<String> studentsAdapter;
    /**
     * Stays an empty string until an item is tapped, so a caller that reads it after the dialog is
     * cancelled gets "".
     */
    String selStudent = "";

    public StudentSelectDialog(Context context) {
        super(context);
    }

    public String getSelStudent() {
        return selStudent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.student_select_layout);

        this.listViewStudents = (ListView) findViewById(R.id.listViewSelectStudent);

        studentsAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1);
        // The names are loaded into the adapter once, when the dialog is created.
        ArrayList<String> students = Repository.get().getStudents();
        studentsAdapter.addAll(students);

        this.listViewStudents.setAdapter(studentsAdapter);

        listViewStudents.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The position indexes the adapter, so this is the tapped name. It is stored
                // before dismiss() runs, so anything that reacts to the dismissal can already read
                // it.
                selStudent = studentsAdapter.getItem(position);
                dismiss();
            }
        });
    }

    @Override
    public void onClick(View v) {

    }
}
