/*
 * Opens the transparent board activity and checks that it has its support action bar. The
 * fragment's image button must start FileChooserActivity. A picked PNG is then fed back as the
 * chooser's result, and it must become TransWBManager's background bitmap at its own size and
 * colour. The file chooser's result shape is reproduced by hand: a list of LocalFile under its
 * _Results key.
 */
package org.bellalia.common.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.bellalia.common.android.TransWBManager;
import org.bellalia.student.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.localfile.LocalFile;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WBActivityTransTest {

	@Test
	public void theTransparentBoardOpensWithItsBarAndTakesAPickedBackgroundImage() throws Exception {
		WBActivityTrans activity = Robolectric.buildActivity(WBActivityTrans.class).setup().get();
		assertNotNull(activity.getSupportActionBar());
		// The board fragment is found by its id in the activity's layout.
		WBFragmentTrans board = (WBFragmentTrans) activity.getSupportFragmentManager().findFragmentById(R.id.wb_trans_fragment);

		board.onButtonSelectImageBG();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// The chooser is matched by component class name, since getNextStartedActivity returns
		// only the intent.
		assertEquals(FileChooserActivity.class.getName(), chooser.getComponent().getClassName());

		File picture = new File(activity.getCacheDir(), "back.png");
		Bitmap image = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.CYAN);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ArrayList<LocalFile> picked = new ArrayList<>();
		picked.add(new LocalFile(picture.getPath()));
		// The result goes straight to the fragment with its own fileRes request code, which the
		// fragment checks before it takes the image.
		board.onActivityResult(board.fileRes, Activity.RESULT_OK, new Intent().putExtra(FileChooserActivity._Results, picked));

		// TransWBManager is reached through get(), so the background set by the fragment is read
		// from the same instance. The 20-pixel width shows the image was not rescaled.
		assertEquals(20, TransWBManager.get().backBitmap.getWidth());
		assertEquals(Color.CYAN, TransWBManager.get().backBitmap.getPixel(5, 5));
	}
}
