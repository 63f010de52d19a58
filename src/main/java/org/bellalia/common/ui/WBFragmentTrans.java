/*
 * A whiteboard fragment with a transparent background whose manager comes from
 * TransWBManager.get(). It returns no class controller, and its send and update methods do
 * nothing. Its options menu opens a file chooser. The chosen image is decoded, stored as the
 * manager's back bitmap and set as the background of WBParentLayout.
 */
package org.bellalia.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.bellalia.wb.WBFragment;
import com.bellalia.wb.WBManagerBase;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.bellalia.common.ClassControlerBase;
import org.bellalia.common.R;
import org.bellalia.common.android.TransWBManager;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.commons.tools.UscObservable;

public class WBFragmentTrans extends WBFragment {
    static Logger log = LoggerFactory.getLogger(WBFragmentTrans.class);

    public UscObservable onStopUscObservable = new UscObservable();


    @Override
    public int getLayoutResource() {
        return R.layout.wb_fragment;
    }

    @Override
    public ClassControlerBase getClassControlerBase() {
        // Returns null, so this fragment has no class controller.
        return null;
    }

    @Override
    public void send(CommandBase command, boolean force) {

    }

    @Override
    public void update(CommandWBUpdate cmd) {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);


        // The default color is set to transparent every time. The layout background is cleared
        // only when the manager has no back bitmap, so a bitmap chosen earlier is kept. Any
        // exception here is logged, and the view is still returned.
        getWBManager().default_back_color = Color.TRANSPARENT;

        try {
            if (getWBManager().backBitmap == null) {
                WBParentLayout.setBackgroundDrawable(null);
                WBParentLayout.setBackgroundColor(Color.TRANSPARENT);
                getWBManager().setBackColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            log.error("", e);
        }
        return v;
    }

    @Override
    public WBManagerBase getWBManager() {
        return TransWBManager.get();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, android.view.MenuInflater inflater) {

        inflater.inflate(R.menu.wb_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass handles the item first. This method then returns true for every item, so
        // each one counts as handled.
        super.onOptionsItemSelected(item);

        if (item.getItemId() == R.id.menu_set_bg) {
            onButtonSelectImageBG();
        }

        return true;
    }

    /**
     * The request code passed to startActivityForResult; onActivityResult compares against it to
     * recognise the chooser's result.
     */
    int fileRes = 57;


    /**
     * popup the file selector to select file and set it as stage background
     */
    public void onButtonSelectImageBG() {
        try {
            Intent intent = new Intent(getActivity().getApplicationContext(), FileChooserActivity.class);
            // The chooser opens at the root of external storage and uses the dialog theme.
            intent.putExtra(FileChooserActivity._Rootpath, (Parcelable) new LocalFile(Environment.getExternalStorageDirectory().getAbsolutePath()));
            intent.putExtra(FileChooserActivity._Theme, android.R.style.Theme_Dialog);
            startActivityForResult(intent, fileRes);
        } catch (Exception e) {
            log.error("", e);
        }
    }

    @Override
    public void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            // A cancelled or failed chooser result stops here, before the data is read.
            if (resultCode != Activity.RESULT_OK) {
                return;
            }
            if (requestCode == fileRes) {
                @SuppressWarnings("unchecked")
                final List<LocalFile> files = (List<LocalFile>) data.getSerializableExtra(FileChooserActivity._Results);
                Bitmap decodeFile = BitmapFactory.decodeFile(files.get(0).getAbsoluteFile().getAbsolutePath());
                decodeFile.getByteCount();
                getWBManager().setBackBitmap(decodeFile);
                // The drawable is built from the manager's backBitmap after it is set, so the
                // layout shows whatever bitmap the manager holds.
                BitmapDrawable drawable = new BitmapDrawable(getWBManager().backBitmap);
                WBParentLayout.setBackgroundDrawable(drawable);
            }
        } catch (Exception e) {
            log.error("", e);
        }
    }

}
