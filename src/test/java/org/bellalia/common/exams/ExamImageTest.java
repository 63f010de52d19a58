/*
 * Picks an image for one of two question nodes through that node's chooser. It then checks that
 * the image lands only in that node's data, scaled down. The picture is written to the cache
 * directory as a PNG and returned as a file URI, as a chooser's result would be. Both nodes are
 * placed in a layout that is set as the activity's content, so they are laid out in the list
 * before the result arrives.
 */
package org.bellalia.common.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;

import org.bellalia.common.model.QuestionNodeData;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.widget.LinearLayout;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamImageTest {

	@Test
	public void anImagePickedForAQuestionReachesItsNodeScaledToTheListWidth() throws Exception {
		// setup() takes the activity through its creation, so the views built below have a live
		// activity to attach to.
		ExamsBaseActivity activity = Robolectric.buildActivity(ExamsBaseActivity.class).setup().get();
		ExamQuestionNodeView node = new ExamQuestionNodeView(activity);
		node.init(activity);
		QuestionNodeData question = new QuestionNodeData("Which shape is this?", null);
		node.setQuestionNodeData(question);
		ExamQuestionNodeView answer = new ExamQuestionNodeView(activity);
		answer.init(activity);
		QuestionNodeData answerData = new QuestionNodeData("A square", null);
		answer.setQuestionNodeData(answerData);
		LinearLayout nodes = new LinearLayout(activity);
		nodes.addView(node);
		nodes.addView(answer);
		// The two nodes share one parent layout; the second node is there to show that the result
		// does not spread to it.
		activity.setContentView(nodes);

		File picture = new File(activity.getCacheDir(), "shape.png");
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// the node's "change image" menu item opens the chooser
		Method showChooser = ExamQuestionNodeView.class.getDeclaredMethod("showChooser");
		// showChooser is private, so reflection and setAccessible are used to reach it.
		showChooser.setAccessible(true);
		showChooser.invoke(node);
		// The started intent is answered through receiveResult, which pairs it with its request
		// code. The activity can then route the picked URI back to the node that asked.
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		assertNull(answerData.getTheBitmap()); // the picture is for the node that asked alone
		Bitmap shown = (Bitmap) question.getTheBitmap();
		// The 400x300 picture becomes 100x75. The width is set to 100 and the height is scaled by
		// the same quarter, which keeps the 4:3 shape.
		assertEquals(100, shown.getWidth());
		assertEquals(75, shown.getHeight());
	}
}
