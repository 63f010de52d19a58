package group.pals.android.lib.ui.filechooser;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * Stand-in for the file chooser library, which no registry serves. It lists the real files of the
 * folder in _Rootpath (folders open, ".." goes up); a tap picks a file, or in save mode the name
 * typed is saved in the folder shown. The choice comes back as a list of LocalFile in _Results.
 */
public class FileChooserActivity extends Activity {
	public static final String _Rootpath = "rootpath";
	public static final String _SaveDialog = "save_dialog";
	public static final String _DefaultFilename = "default_filename";
	public static final String _Theme = "theme";
	public static final String _FilterMode = "filter_mode";
	public static final String _Results = "results";

	private File folder;
	private boolean saveDialog;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		int theme = getIntent().getIntExtra(_Theme, 0);
		if (theme != 0) {
			setTheme(theme);
		}
		super.onCreate(savedInstanceState);
		LocalFile root = getIntent().getParcelableExtra(_Rootpath);
		folder = root != null ? root : getFilesDir();
		folder.mkdirs();
		saveDialog = getIntent().getBooleanExtra(_SaveDialog, false);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		ListView list = new ListView(this);
		list.setId(android.R.id.list);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, view, position, id) -> open(adapter.getItem(position)));
		if (saveDialog) {
			final EditText name = new EditText(this);
			name.setId(android.R.id.edit);
			name.setText(getIntent().getStringExtra(_DefaultFilename));
			Button save = new Button(this);
			save.setId(android.R.id.button1);
			save.setText(android.R.string.ok);
			save.setOnClickListener(v -> choose(new File(folder, name.getText().toString())));
			layout.addView(name);
			layout.addView(save);
		}
		layout.addView(list, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);
		show();
	}

	private void show() {
		setTitle(folder.getAbsolutePath());
		adapter.clear();
		if (folder.getParentFile() != null) {
			adapter.add("..");
		}
		String[] names = folder.list();
		if (names != null) {
			Arrays.sort(names);
			adapter.addAll(names);
		}
	}

	private void open(String name) {
		File file = name.equals("..") ? folder.getParentFile() : new File(folder, name);
		if (file.isDirectory()) {
			folder = file;
			show();
		} else {
			choose(file);
		}
	}

	private void choose(File file) {
		ArrayList<LocalFile> results = new ArrayList<>();
		results.add(new LocalFile(file.getAbsolutePath()));
		setResult(RESULT_OK, new Intent().putExtra(_Results, results).putExtra(_SaveDialog, saveDialog)
				.putExtra(_FilterMode, IFileProvider.FilterMode.FilesOnly));
		finish();
	}
}
