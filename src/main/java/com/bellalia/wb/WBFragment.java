/*
 * An abstract fragment that hosts a whiteboard: it stacks a drawing surface and a transparent
 * layer surface in its layout and hands both to a manager supplied by the subclass. Options menu
 * actions change the manager, and most of them mirror the change to the other party through the
 * abstract send. Subclasses supply the layout, the manager, the controller and that transport. The
 * parent layout's background follows the manager through an observer on onBackChanged. Saving goes
 * through an external file chooser activity, whose result writes the drawing surface out as a PNG.
 */
package com.bellalia.wb;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.bellalia.wblib.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandWBConfig;
import org.bellalia.common.commands.CommandWBUndoRedo;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.commontools.ui.colorpicker.ColorPickerDialog;

public abstract class WBFragment extends Fragment {

    protected ViewGroup WBParentLayout;
    private RelativeLayout linearLayoutMain;
    public WBView drawView;
    private View buttonCurve;
    private WBLayerView wbLayerView;

    static Logger log = LoggerFactory.getLogger(WBFragment.class);
    /**
     * Static, so it is shared by all instances and never reset. Each save menu tap uses it and
     * then increments it, giving default names whiteborad_1.png, whiteborad_2.png and so on, even
     * when the user cancels the chooser.
     */
    public static int counter = 1;
    /**
     * Request code that onActivityResult matches to recognise the save-mode file chooser result.
     */
    private static final int SAVE_FILE_RESULT_CODE = 300;
    private static final int OPEN_FILE_RESULT_CODE = 301;


    public WBFragment() {

    }

    /**
     * The inflated layout must contain a RelativeLayout with id LinearLayoutWB and a ViewGroup
     * with id WBParentLayout, because onCreateView casts and uses both.
     */
    public abstract int getLayoutResource();

    public abstract ClassControlerBase getClassControlerBase();

    /**
     * stub for sending info to the other party
     *
     * @param command
     * @param bigData
     */
    public abstract void send(CommandBase command, boolean bigData);

    /**
     * stub for change something that was done by other party
     *
     * @param c
     */
    public abstract void update(CommandWBUpdate c);

    /**
     * onCreateView stores the fragment, container and views on the returned manager and registers
     * an observer on it, so every call is expected to return the same object.
     */
    public abstract WBManagerBase getWBManager();

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View v = null;
        try {
            // If inflation fails the host activity is finished and no view is returned, so none of
            // the setup below runs.
            v = inflater.inflate(getLayoutResource(), container, false);
        } catch (Exception ex) {
            getActivity().finish();
            return null;
        }

        linearLayoutMain = (RelativeLayout) v.findViewById(R.id.LinearLayoutWB);
        getWBManager().containerView = getContainerView(v);
        getWBManager().wbFragment = this;

        // The draw view is added to the layout before init is called with this fragment; both
        // surfaces are z-ordered on top with a transparent pixel format, so the background of
        // WBParentLayout shows through them.
        drawView = new WBView(getActivity(), getWBManager());

        linearLayoutMain.addView(drawView);
        drawView.init(this);
        drawView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawView.setZOrderOnTop(true);
        drawView.getHolder().setFormat(PixelFormat.TRANSPARENT);

        // Added after the draw view, so in the RelativeLayout it sits above it and receives
        // touches first.
        wbLayerView = new WBLayerView(getActivity(), getWBManager());
        linearLayoutMain.addView(wbLayerView);


        getWBManager().setViews(wbLayerView, drawView);

        wbLayerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        wbLayerView.setZOrderOnTop(true);
        wbLayerView.getHolder().setFormat(PixelFormat.TRANSPARENT);


        // Must be assigned before setBackFromManager, which paints on this layout.
        WBParentLayout = (ViewGroup) v.findViewById(R.id.WBParentLayout);
        setBackFromManager();

        // The observer can be notified from any thread, so the background change is posted to the
        // UI thread. A detached fragment, where getActivity returns null, skips it.
        getWBManager().onBackChanged.addObserver(new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                if (getActivity() == null)
                    return;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setBackFromManager();
                    }
                });
            }
        });


        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the framework would not call onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Overridable; by default it returns the same view that holds both surfaces.
     */
    public View getContainerView(View v) {
        return v.findViewById(R.id.LinearLayoutWB);
    }

    /**
     * Priority: a background bitmap wins, then backColor unless it is -1, otherwise -1. As an ARGB
     * int, -1 is opaque white, so an unset colour shows as white. Any exception is logged and the
     * current background stays.
     */
    private void setBackFromManager() {
        try {
            if (getWBManager().backBitmap != null) {
                Drawable d = new BitmapDrawable(getWBManager().backBitmap);
                WBParentLayout.setBackgroundDrawable(d);
            } else if (getWBManager().backColor != -1)
                WBParentLayout.setBackgroundColor(getWBManager().backColor);
            else
                WBParentLayout.setBackgroundColor(-1);


        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * Small commands go with bigData false; sendBGImage is the one caller here that passes true.
     */
    public void send(CommandBase commandBase) {
        send(commandBase, false);
    }

    /**
     * Compresses the manager's background bitmap to JPEG at quality 60 in memory and sends the
     * bytes as a BACKIMAGE config flagged as big data. A null bitmap throws, and that is caught
     * and logged.
     */
    public void sendBGImage() {

        try {
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            getWBManager().backBitmap.compress(Bitmap.CompressFormat.JPEG, 60, bao);
            byte[] ba = bao.toByteArray();

            send(new CommandWBConfig("BACKIMAGE", ba), true);
        } catch (Exception ex) {
            log.error("", ex);
        }

    }

    /**
     * Opens a colour picker seeded with the current brush colour; the picked colour is passed to
     * the manager's setBrush.
     */
    public void onButtonWBPenColor() {
        int initialColor = getWBManager().brushColor;
        if (initialColor == -1)
            initialColor = -1;
        new ColorPickerDialog(getActivity(), initialColor, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                getWBManager().setBrush(color);
            }
        }).show();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.wb_menu, menu);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu selection first commits the shape still being edited on the layer view, so
        // undo, clear or a dialog never act on a half-finished shape.
        wbLayerView.onLeaving();
        // The first three checks are independent ifs and the rest form an else-if chain; each item
        // id matches at most one branch.
        if(item.getItemId()== R.id.menu_line_style) {
            LineStyleSelectorView lineStyleSelectorView=new LineStyleSelectorView(getActivity(), getWBManager());
            lineStyleSelectorView.show();
        }
        if(item.getItemId()== R.id.menu_shapes_select) {
            ShapeSelectorView shapeSelectorView=new ShapeSelectorView(getActivity(), getWBManager());
            shapeSelectorView.show();
        }
        if (item.getItemId() == R.id.menu_color) {
            int initialColor = getWBManager().brushColor;
            if (initialColor == -1)
                initialColor = -1;
            new ColorPickerDialog(getActivity(), initialColor, new ColorPickerDialog.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    getWBManager().setBrush(color);
                }
            }).show();
        }

        // Undo and redo are applied locally first, then sent as CommandWBUndoRedo with true for
        // undo and false for redo.
        if (item.getItemId() == R.id.menu_undo) {
            getWBManager().undoLast();
            CommandWBUndoRedo c =new CommandWBUndoRedo(true);
            send(c);
        }
        else if (item.getItemId() == R.id.menu_redo) {
            getWBManager().redoLast();
            CommandWBUndoRedo c =new CommandWBUndoRedo(false);
            send(c);
        }
        else if (item.getItemId() == R.id.menu_clean)
            handleClean();
        else if (item.getItemId() == R.id.menu_text)
            getWBManager().currentShape = "TEXT";
        else if (item.getItemId() == R.id.menu_set_bg_color) {
            int initialColor = getWBManager().backColor;
            if (initialColor == -1)
                initialColor = -1;
            new ColorPickerDialog(getActivity(), initialColor, new ColorPickerDialog.OnColorSelectedListener() {
                @Override
                public void onColorSelected(int color) {
                    setBGColor(color);
                }
            }).show();
        } else if (item.getItemId() == R.id.menu_save) {
            // Opens the file chooser in save mode, rooted at the Pictures folder of external
            // storage, with the next counter-based default name. The result arrives in
            // onActivityResult under SAVE_FILE_RESULT_CODE.
            Intent intent = new Intent(getActivity().getApplicationContext(), FileChooserActivity.class);

            String fileName = "whiteborad_" + (counter++) + ".png";
            String pathName = Environment.getExternalStorageDirectory() + "/Pictures";

            intent.putExtra(FileChooserActivity._Rootpath, (Parcelable) new LocalFile(pathName));

            // Set this to true to enable save file mode inside FileChooserActivity
            intent.putExtra(FileChooserActivity._SaveDialog, true);

            // Optional: default filename value when saving file, only used when _SaveDialog = true
            intent.putExtra(FileChooserActivity._DefaultFilename, fileName);

            // Shows the chooser styled as a dialog.
            intent.putExtra(FileChooserActivity._Theme, android.R.style.Theme_Dialog);


            startActivityForResult(intent, SAVE_FILE_RESULT_CODE);
        } else if (item.getItemId() == R.id.menu_layers) {
            // When the layers dialog closes, a selected path, if any, is handed to the manager for
            // editing. The window is set to left gravity before show so the dialog opens at the
            // left edge.
            final LayersView layersView = new LayersView(getActivity(), getWBManager());
            layersView.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {

                    if (layersView.selectedSerializablePathAndroid != null) {

                        getWBManager().doLayerEdit(layersView.selectedSerializablePathAndroid);
                    }

                }
            });

            Window window = layersView.getWindow();
            WindowManager.LayoutParams wl = window.getAttributes();
            wl.gravity = Gravity.LEFT;
            window.setAttributes(wl);
            layersView.show();
        }


        // Returns true for every item, including ids this method does not handle, so the selection
        // is always treated as consumed.
        return true;
    }

    /**
     * Order: the local background, then the manager's colour, then a BACKCOLOR command to the
     * other party. An exception part-way is logged and leaves the earlier steps in place.
     */
    private void setBGColor(int color) {
        try {


            WBParentLayout.setBackgroundColor(color);
            getWBManager().setBackColor(color);

            CommandWBConfig cwb = new CommandWBConfig("BACKCOLOR");


            cwb.setBackColor(color);
            send(cwb);

        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    /**
     * The drawing is cleared and CLEAR is sent at once, before the dialog appears; the dialog only
     * decides whether the background is also reset. Yes resets it to the manager's default colour
     * and sends that too, while No keeps the current background.
     */
    private void handleClean() {
        doClear();

        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
        adb.setTitle(R.string.clear_background);
        adb.setMessage(R.string.also_clear_background_image_);
        adb.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        adb.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                setBGColor(getWBManager().default_back_color);
            }
        });

        adb.show();


    }


    private void doClear() {

        // The command is sent before the local clean, so the other party is told even if clean
        // then throws.
        send(new CommandWBConfig("CLEAR"));

        getWBManager().clean();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode -1 is Activity.RESULT_OK. Only save-mode results are acted on, and only the
        // first returned file is written.
        if (requestCode == SAVE_FILE_RESULT_CODE && resultCode == -1) {

            IFileProvider.FilterMode filterMode = (IFileProvider.FilterMode) data
                    .getSerializableExtra(FileChooserActivity._FilterMode);
            boolean saveDialog = data.getBooleanExtra(
                    FileChooserActivity._SaveDialog, false);

            if (saveDialog) {
                @SuppressWarnings("unchecked")
                List<LocalFile> files = (List<LocalFile>) data
                        .getSerializableExtra(FileChooserActivity._Results);
                saveWBToFile(files.get(0));
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Renders the drawing surface to a bitmap and writes it as PNG; the quality argument 100 has
     * no effect on lossless PNG. try-with-resources closes the stream, and any failure is logged
     * rather than shown.
     */
    private void saveWBToFile(LocalFile f) {
        try {
            Bitmap b = drawView.toBitmap();


            try (FileOutputStream stream = new FileOutputStream(new File(f.getAbsolutePath()))) {
                b.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }

        } catch (Exception ex) {
            log.error("", ex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }


    @Override
    public void onDestroy() {
        // Each teardown step has its own try, so one failing does not skip the others. The pending
        // shape is committed before the layer view is closed.
        super.onDestroy();

        try {
            wbLayerView.onLeaving();
        } catch (Exception ex) {
            log.error("", ex);
        }

        try {

            wbLayerView.close();
        } catch (Exception ex) {
            log.error("", ex);
        }


        try {

            drawView.close();
        } catch (Exception ex) {
            log.error("", ex);
        }

    }

    @Override
    public void onStop() {
        super.onStop();

    }
}
