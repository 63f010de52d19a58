/*
 * Lets the student pick a local file and send it to the current teacher. Browse opens a file
 * chooser, and the pick comes back through onActivityResult into the path field. Send runs the
 * transfer on the controller's thread executor, builds a CommandFileSend whose target name is
 * prefixed with the student id, and posts each screen update back with runOnUiThread. The path is
 * saved in shared preferences as last_file_dist and restored on the next onCreate.
 */
package org.bellalia.student.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.commands.CommandFileSend;
import org.bellalia.common.commands.CommandFileTransfer;
import org.bellalia.student.R;
import org.bellalia.student.StudentClassControler;

import radix.android.tools.UITools;

public class FileDistributeActivity extends AppCompatActivity{

	static Logger log = LoggerFactory.getLogger(FileDistributeActivity.class);
	
	private EditText editTextFileDistSrc;
	private ProgressBar progressBarDist;
	private View buttonCancel;
	private Button buttonSend;
	protected Future<?> future;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_distrib_layout);

		editTextFileDistSrc = (EditText) findViewById(R.id.editTextFileDistSrc);
		// Restores the last sent path, or an empty field if nothing was ever sent.
		String last = StudentClassControler.get().sharedPrefrencesAdapter.getString("last_file_dist", "");
		editTextFileDistSrc.setText(last);

		progressBarDist = (ProgressBar) findViewById(R.id.progressBarDist);
		buttonCancel = findViewById(R.id.buttonCancel);

		findViewById(R.id.buttonBrowse).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Opens the chooser in the default downloads directory with a dialog
						// theme; its result returns to onActivityResult under the request code
						// fileRes.
						Intent intent = new Intent(getApplicationContext(),
								FileChooserActivity.class);

						// Root dir
						intent.putExtra(FileChooserActivity._Rootpath,
								(Parcelable) new LocalFile(StudentClassControler.get().getStorageDownloadsDefDir()));

						// Theme
						intent.putExtra(FileChooserActivity._Theme,
								android.R.style.Theme_Dialog);

						startActivityForResult(intent, fileRes);
					}
				});
		
		
		buttonSend = (Button) findViewById(R.id.buttonSend);

		buttonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Send stays disabled while a transfer runs; the no-teacher, failure, done and
				// cancel paths each enable it again.
				progressBarDist.setVisibility(View.VISIBLE);
				buttonSend.setEnabled(false);
				progressBarDist.setProgress(0);
				// The work runs off the UI thread because the code treats the return of
				// sendSyncLong as the end of the transfer, and its Future is kept in the field
				// future.
				future = StudentClassControler.get().getThreadExecutor().submit(new Runnable() {
					CommandFileTransfer currentCommandFileTransfer;
					
					@Override
					public void run() {
						String src = editTextFileDistSrc.getText().toString();
						
						// The path is saved before the send is tried, so even a failed attempt is
						// offered again next time.
						StudentClassControler.get().sharedPrefrencesAdapter.putString("last_file_dist", src );
						
						File file = new File(src);
						
						String fname = file.getName();
						
						// For example, with id s1 and source /sdcard/a.txt, the target becomes
						// BASEDIR/s1_a.txt.
						String dst = "BASEDIR/" +StudentClassControler.get().id+"_" + fname;
						// A maximum of 1 lets the single increment in afterAllDone fill the bar.
						progressBarDist.setMax(1);
						
						currentCommandFileTransfer = new CommandFileSend(src, dst, StudentClassControler.get().getStorageDefDir(),false);
						((CommandFileSend) currentCommandFileTransfer).from = StudentClassControler.get().id;
						
						// This must follow the creation of currentCommandFileTransfer, because the
						// cancel listener calls that command's onStop hook.
						setCancelButton();
						ArrayList<String> list = new ArrayList<>();
						// With no current teacher nothing is sent: the progress bar goes and sending
						// is enabled again.
						if (StudentClassControler.get().getCurrentTeacher() == null || StringUtils.isEmpty(StudentClassControler.get().getCurrentTeacher().getId())){
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									UITools.AlertToastError(FileDistributeActivity.this, R.string.not_connected_to_any_teacher);
									progressBarDist.setVisibility(View.INVISIBLE);
									buttonSend.setEnabled(true);
								}
							});
						}else{
							list.add(StudentClassControler.get().getCurrentTeacher().getId());
							try {
								// A failed send is shown instead of the done toast.
								StudentClassControler.get().sendSyncLong(list,currentCommandFileTransfer);
							}catch(final Exception e) {
								log.error("",e);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										UITools.AlertToastError(FileDistributeActivity.this, e);
										progressBarDist.setVisibility(View.INVISIBLE);
										buttonSend.setEnabled(true);
									}
								});
								return;
							}
							afterAllDone();
						}
					}
					
					// Runs only after sendSyncLong returned without throwing; it fills the bar and
					// shows the done toast on the UI thread.
					private void afterAllDone() {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								progressBarDist.incrementProgressBy(1);
								fileDistFinish();
							}
						});
					}

					// Rebinds Cancel to the transfer of this Send click, replacing any earlier
					// listener.
					private void setCancelButton() {
						buttonCancel.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								cancel = true;
								currentCommandFileTransfer.getOnStop().run();
								buttonSend.setEnabled(true);
							}
						});
					}
				});
			}
		});
	}
	// Request code for the file chooser
	int fileRes = 56;
	boolean cancel = false;
	/**
	 * Called on the UI thread from afterAllDone; it shows the done toast, then enables Send again.
	 */
	private void fileDistFinish() {
		UITools.AlertToast(FileDistributeActivity.this, R.string.file_transfer_done_);
		
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				try {
					buttonSend.setEnabled(true);
				}catch(Exception e) {
					log.error("",e);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A chooser closed without a pick leaves the path field unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}
		
		if (requestCode == fileRes) {
			// Only the first selected file is used.
			LocalFile file = ((List<LocalFile>)data.getSerializableExtra(FileChooserActivity._Results)).get(0);
			File absoluteFile = file.getAbsoluteFile();
			
			editTextFileDistSrc.setText(absoluteFile.getAbsolutePath());
			
		}
	}
}
