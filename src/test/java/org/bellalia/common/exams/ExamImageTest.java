package org.bellalia.common.exams;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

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

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExamImageTest {

	@Test
	public void anImagePickedForAQuestionReachesItsNodeScaledToTheListWidth() throws Exception {
		ExamsBaseActivity activity = Robolectric.buildActivity(ExamsBaseActivity.class).setup().get();
		ExamQuestionNodeView node = new ExamQuestionNodeView(activity);
		node.init(activity);
		QuestionNodeData question = new QuestionNodeData("Which shape is this?", null);
		node.setQuestionNodeData(question);
		activity.setContentView(node);

		File picture = new File(activity.getCacheDir(), "shape.png");
		Bitmap image = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.GREEN);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Intent chooser = new Intent(Intent.ACTION_GET_CONTENT);
		activity.startActivityForResult(chooser, 300);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

		Bitmap shown = (Bitmap) question.getTheBitmap();
		assertEquals(100, shown.getWidth());
		assertEquals(75, shown.getHeight());
	}
}
