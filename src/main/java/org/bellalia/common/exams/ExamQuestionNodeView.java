/*
 * Shows one question or answer node of an exam as text, an optional image and a radio button. In
 * edit mode it lets the user rewrite the text or pick a new image through a long-press context
 * menu. init must run first to inflate the layout and bind the child views, because none of the
 * constructors do so. setQuestionNodeData then supplies the model that refresh, the edit dialog
 * and the image picker read and write. Picking an image is asynchronous: showChooser starts an
 * activity for request code 300, the hosting ExamsBaseActivity republishes the result on its
 * static observable, and the observer registered while the view is attached decodes, scales and
 * stores the chosen picture.
 */
package org.bellalia.common.exams;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ipaulpro.afilechooser.utils.FileUtils;

import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ActivityResultData;
import org.bellalia.common.R;
import org.bellalia.common.model.QuestionNodeData;

public class ExamQuestionNodeView extends LinearLayout {

    static Logger log = LoggerFactory.getLogger(ExamQuestionNodeView.class);
    public TextView textViewExamNodeText;
    /**
     * Optional; when set, it is notified after a new image is stored so the list holding this view
     * redraws.
     */
    public BaseAdapter answersAdapter;
    public RadioButton radioButton;
    public ImageView imageView;
    /**
     * Set by init and later cast to Activity and to ExamsBaseActivity, so it has to be the hosting
     * activity.
     */
    protected Context context;
    /**
     * Model shown and edited here; null until setQuestionNodeData and again after clear.
     */
    public QuestionNodeData questionNodeData;
    /** Set while this view's chooser is open: a result under code 300 is meant for it alone. */
    private boolean choosing;

    /**
     * Receives every activity result published through ExamsBaseActivity.onActivityResult while
     * this view is attached. Only request code 300 from this view's own chooser, with RESULT_OK
     * and a non-null intent, is acted on.
     */
    Observer activityResultObserver = new Observer() {
        @Override
        @SuppressLint("LongLogTag")
        public void update(Observable observable, Object data) {
            try {
                ActivityResultData dataBundle = (ActivityResultData) data;
                int resultCode = dataBundle.getResultCode();
                Intent intent = dataBundle.getData();

                // All node views share the same static observable and request code, so the
                // choosing check keeps one view from taking a result it did not ask for. The flag
                // is cleared before the result code is checked, so a cancelled pick also ends the
                // wait.
                if (dataBundle.getRequestCode() == 300 && choosing) {
                    choosing = false;
                    if (resultCode == Activity.RESULT_OK) {
                        if (intent != null) {
                            // Get the URI of the selected file
                            final Uri uri = intent.getData();
                            try {
                                // Get the file path from the URI
                                final String path = FileUtils.getPath(context, uri);
                                Bitmap bmp = BitmapFactory.decodeFile(path);
                                float width = bmp.getWidth();
                                // Scale factor that brings the width to 100 pixels while keeping
                                // the aspect ratio: a 400 x 300 picture gives 0.25, and so 100 x
                                // 75.
                                float divPixelHolder = (100f / width);
                                int newWidth = (int) (width * divPixelHolder);
                                int newHeight = (int) (bmp.getHeight() * divPixelHolder);
                                bmp = Bitmap.createScaledBitmap(bmp, newWidth, newHeight, false);
                                // The model keeps the scaled copy, so that copy is what getBmpHash
                                // later encodes.
                                questionNodeData.setTheBitmap(bmp);
                                imageView.setImageBitmap(bmp);
                                imageView.setVisibility(VISIBLE);
                                if (answersAdapter != null){
                                    answersAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                Log.e("FileSelectorTestActivity", "File select error", e);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // The outer catch also covers data that is not an ActivityResultData.
                log.error("", e);
            }
        }
    };

    public ExamQuestionNodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExamQuestionNodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExamQuestionNodeView(Context context) {
        super(context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            // Registering only while attached means only views in a window receive results.
            ExamsBaseActivity.onActivityResult.addObserver(activityResultObserver);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // Removing the observer on detach keeps the static observable from holding a reference
            // to the view after it leaves the window.
            ExamsBaseActivity.onActivityResult.deleteObserver(activityResultObserver);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    /**
     * Requires init and setQuestionNodeData first; the image view is hidden when the node has no
     * bitmap, so it takes no layout space.
     */
    public void refresh() {
        textViewExamNodeText.setText(questionNodeData.text);
        imageView.setImageBitmap((Bitmap) questionNodeData.getTheBitmap());
        if (questionNodeData.getTheBitmap() == null) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }
    }

    void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // Inflating with this as root attaches the children to this layout and returns this layout
        // itself, which is why the cast to LinearLayout works.
        LinearLayout layout = (LinearLayout) layoutInflater.inflate(R.layout.exam_question_node, this);

        textViewExamNodeText = (TextView) layout.findViewById(R.id.textViewExamNodeText);
        radioButton = (RadioButton) layout.findViewById(R.id.radioButton);

        ((Activity) context).registerForContextMenu(this);
        // registerForContextMenu installs the activity as the menu listener; this replaces it so a
        // long press builds the menu in onCreateContextMenu below.
        setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                ExamQuestionNodeView.this.onCreateContextMenu(menu, menuInfo);
            }
        });
        imageView = (ImageView) layout.findViewById(R.id.imageView);
    }

    public void onCreateContextMenu(ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {

        // Items are added only when the hosting ExamsBaseActivity reports editable; otherwise the
        // menu stays empty.
        if (!((ExamsBaseActivity) context).isEditable()) {
            return;
        }

        menu.setHeaderTitle(R.string.action);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.edit).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                EditText editText = new EditText(context);
                // The fixed id lets the positive-button handler find this same EditText again
                // through the dialog.
                editText.setId(100);
                editText.setText(textViewExamNodeText.getText());

                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(R.string.question_body)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AlertDialog dlg = (AlertDialog) dialog;
                                EditText editText = (EditText) dlg.findViewById(100);
                                // Saving writes both the model and the label, so no refresh is
                                // needed afterwards.
                                questionNodeData.text = editText.getText().toString();
                                textViewExamNodeText.setText(editText.getText().toString());
                            }
                        });
                builder.setView(editText);
                builder.show();
                // Returning false leaves the click unconsumed, so normal context-item handling
                // still runs.
                return false;
            }
        });

        menu.add(Menu.NONE, 2, 1, R.string.change_image).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                showChooser();
                return false;
            }
        });
    }

    /**
     * Marks the view as waiting before starting the picker; the flag is what lets the observer
     * tell this view's result from another view's under the same request code 300.
     */
    @SuppressLint("ValidFragment")
    private void showChooser() {
        // Use the GET_CONTENT intent from the utility class
        Intent target = FileUtils.createGetContentIntent();
        // Create the chooser Intent
        Intent intent = Intent.createChooser(
                target, getContext().getString(R.string.select_));
        try {
            choosing = true;
            ((Activity) context).startActivityForResult(intent, 300);
        } catch (ActivityNotFoundException e) {
        }
    }

    public void setQuestionNodeData(QuestionNodeData questionNodeData) {
        this.questionNodeData = questionNodeData;
    }

    /**
     * Only the model and the label are reset; the image view keeps its bitmap, and refresh needs a
     * new model before it can run again.
     */
    public void clear() {
        this.questionNodeData = null;
        this.textViewExamNodeText.setText("");
    }

}
