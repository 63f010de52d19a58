/*
 * Tests WBManager as the student's board. Teacher commands are injected through the student's
 * message-arrived observable, as if they came off the network. The board's list of graphics, its
 * scaling, its drawing and its background are then checked. Strokes are built in a 1280x800 source
 * space, and the board rescales them to whatever setMyResolution gives it. openTheBoard creates a
 * fresh student and board before each test, so no graphics carry over from one test to the next.
 */
package org.bellalia.common.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.apache.commons.lang3.SerializationUtils;
import org.bellalia.common.commands.CommandBase;
import org.bellalia.common.commands.CommandWBConfig;
import org.bellalia.common.commands.CommandWBEditLayer;
import org.bellalia.common.commands.CommandWBUndoRedo;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.common.model.SerializablePaint;
import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;
import org.bellalia.common.net.UscMessage;
import org.bellalia.teacher.TestStudent;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import com.bellalia.wb.SerializablePathAndroid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WBManagerTest {
	private TestStudent student;
	private WBManager board;

	@Before
	public void openTheBoard() {
		student = new TestStudent("wb-student", "127.0.0.1");
		board = new WBManager();
		// After init, messages that arrive for the student reach the board. The arrive helper
		// depends on this.
		board.init(student);
	}

	/**
	 * Wraps a command in a message from "teacher" and notifies the observers. The assertions right
	 * after each call depend on the board having reacted before the call returns.
	 */
	private void arrive(CommandBase command) {
		student.connections.getOnMessageArrived().notifyObservers(new UscMessage(command, "teacher"));
	}

	/**
	 * Builds a two-point stroke owned by "teacher". The start point is added to lineTo as well as
	 * moveTo, so lineTo.get(0) is the start and lineTo.get(1) is the end. The owner and the serial
	 * together identify the stroke for layer edits.
	 */
	private static SerializablePath stroke(String type, float x1, float y1, float x2, float y2, int serial) {
		SerializablePath path = new SerializablePath();
		path.shapeType = type;
		path.serializablePaint = new SerializablePaint(Color.RED, 6, "PATH_TYPE_SOLID");
		path.ownerID = "teacher";
		path.serial = serial;
		path.moveTo = new SerializablePoint(x1, y1);
		path.lineTo.add(new SerializablePoint(x1, y1));
		path.lineTo.add(new SerializablePoint(x2, y2));
		return path;
	}

	/**
	 * Every update declares a 1280x800 source resolution. The board scales strokes from that size
	 * to its own.
	 */
	private static CommandWBUpdate update(SerializablePath... paths) {
		CommandWBUpdate update = new CommandWBUpdate();
		update.setSrcResolution(new SerializablePoint(1280, 800));
		for (SerializablePath path : paths) {
			update.getPaths().add(path);
		}
		return update;
	}

	@Test
	public void aTeachersStrokeIsDrawnAtTheStudentsScale() {
		// Both axes scale by one half: 640/1280 and 400/800.
		board.setMyResolution(640, 400);
		arrive(update(stroke("LINE", 100, 100, 700, 500, 1)));

		assertEquals(1, board.graphics.size());
		SerializablePath shown = board.graphics.get(0).getPath();
		// The start point (100,100) becomes (50,50) and the end point (700,500) becomes (350,250).
		assertEquals(50, shown.lineTo.get(0).getX(), 0.01);
		assertEquals(350, shown.lineTo.get(1).getX(), 0.01);
		assertEquals(250, shown.lineTo.get(1).getY(), 0.01);

		Bitmap screen = Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888);
		board.graphics.get(0).draw(new Canvas(screen));
		// On the scaled line from (50,50) to (350,250), the point x=200 gives y = 50 + 150*200/300
		// = 150, so that pixel is red. The pixel at (200,300) lies far below the line and stays
		// fully transparent (0).
		assertEquals(Color.RED, screen.getPixel(200, 150));
		assertEquals(0, screen.getPixel(200, 300));
	}

	@Test
	public void strokesReceivedBeforeTheBoardHasASizeAreScaledOnceItHasOneAndLocalOnesStay() {
		SerializablePathAndroid own = new SerializablePathAndroid();
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		own.newShape("RECT", paint);
		own.lineTo(10, 10);
		own.lineTo(20, 20);
		// The local shape is added first, so it sits at index 0 and the teacher's curve at index
		// 1.
		board.addGraphic(own);
		arrive(update(stroke("CURVE", 0, 0, 1280, 800, 2)));

		// The board had no size when the curve arrived. Setting one now scales the held curve: its
		// end at x=1280 becomes 640. The local rectangle keeps its x of 20.
		board.setMyResolution(640, 400);

		assertEquals(20, own.getPath().lineTo.get(1).getX(), 0.01);
		assertEquals(640, board.graphics.get(1).getPath().lineTo.get(1).getX(), 0.01);
	}

	@Test
	public void undoRedoLayerEditClearAndBackgroundFollowTheTeacher() {
		board.setMyResolution(1280, 800);
		// Three strokes with serials 1 to 3, one for each shape type, give undo and layer edits
		// something to remove.
		arrive(update(stroke("RECT", 0, 0, 10, 10, 1), stroke("ELIPSE", 0, 0, 20, 20, 2), stroke("ARROW", 0, 0, 30, 30, 3)));
		assertEquals(3, board.graphics.size());

		// true undoes the latest graphic and false redoes it, so the count goes 3, 2, 3.
		arrive(new CommandWBUndoRedo(true));
		assertEquals(2, board.graphics.size());
		arrive(new CommandWBUndoRedo(false));
		assertEquals(3, board.graphics.size());

		// The layer edit names the owner and serial of one graphic, which is removed and no other.
		arrive(new CommandWBEditLayer("teacher", 2));
		assertEquals(2, board.graphics.size());
		assertTrue(board.graphics.stream().noneMatch(g -> g.is("teacher", 2)));

		CommandWBConfig backColor = new CommandWBConfig("BACKCOLOR");
		backColor.setBackColor(Color.YELLOW);
		arrive(backColor);
		assertEquals(Color.YELLOW, board.backColor);

		// CLEAR empties the whole graphics list.
		arrive(new CommandWBConfig("CLEAR"));
		assertEquals(0, board.graphics.size());
	}

	@Test
	public void aClonedCurveStillDraws() {
		SerializablePathAndroid curve = new SerializablePathAndroid(stroke("CURVE", 5, 5, 60, 60, 4));
		// The path is copied by Java serialization, which is how a graphic would travel.
		SerializablePathAndroid copy = SerializationUtils.clone(curve);
		assertNotEquals(curve, copy);

		Bitmap screen = Bitmap.createBitmap(80, 80, Bitmap.Config.ARGB_8888);
		copy.draw(new Canvas(screen));
		// (30,30) lies on the diagonal from (5,5) to (60,60), so the copy still draws its curve
		// after being rebuilt.
		assertEquals(Color.RED, screen.getPixel(30, 30));
		// Java serialization keeps shared references inside one object graph, so the shape and the
		// path still point to the same path object.
		assertSame(copy.getShape().serializablePath, copy.getPath());
	}
}
