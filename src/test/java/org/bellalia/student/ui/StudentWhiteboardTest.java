/*
 * Runs the whiteboard between a teacher and a running student. A start config opens the board
 * screen, and a teacher stroke arrives and is added to the manager's graphics. Once drawing is
 * enabled, a touch gesture on the drawing surface goes back to the teacher as a curve, and a stop
 * config then finishes the screen. The manager is the one held by StudentClassControler, so the
 * test reads its state directly while waiting.
 */
package org.bellalia.student.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.bellalia.common.commands.CommandWBConfig;
import org.bellalia.common.commands.CommandWBUpdate;
import org.bellalia.common.model.SerializablePaint;
import org.bellalia.common.model.SerializablePath;
import org.bellalia.common.model.SerializablePoint;
import org.bellalia.student.RunningStudent;
import org.bellalia.student.StudentClassControler;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import com.bellalia.wb.WBLayerView;
import com.bellalia.wb.WBManagerBase;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

@RunWith(RobolectricTestRunner.class)
public class StudentWhiteboardTest {

	@Test
	public void theTeacherOpensTheBoardAndStrokesGoBothWays() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		student.teacher.send(student.id(), new CommandWBConfig(WBManagerBase.START_WB));
		WBStudentActivity board = Robolectric.buildActivity(WBStudentActivity.class, student.started(WBStudentActivity.class))
				.setup().get();

		CommandWBUpdate fromTeacher = new CommandWBUpdate();
		// The stroke gives the teacher's resolution as 1280 by 800 and draws a red, solid, 6-wide
		// line from 100,100 to 700,500.
		fromTeacher.setSrcResolution(new SerializablePoint(1280, 800));
		SerializablePath line = new SerializablePath();
		line.shapeType = "LINE";
		line.serializablePaint = new SerializablePaint(Color.RED, 6, "PATH_TYPE_SOLID");
		line.ownerID = "teacher";
		line.moveTo = new SerializablePoint(100, 100);
		line.lineTo.add(new SerializablePoint(100, 100));
		line.lineTo.add(new SerializablePoint(700, 500));
		fromTeacher.getPaths().add(line);
		student.teacher.send(student.id(), fromTeacher);
		WBManagerBase manager = StudentClassControler.get().getWBManager();
		student.waitFor(() -> manager.graphics.size() == 1, "the teacher's stroke on the board");

		// the student draws once the teacher allows it
		student.teacher.send(student.id(), new CommandWBConfig(WBManagerBase.WB_ENABLED));
		// Waiting for the flag keeps the touches from racing the config command.
		student.waitFor(() -> manager.wbEnabled, "drawing allowed");
		View surface = find(board.getWindow().getDecorView(), WBLayerView.class);
		long now = SystemClock.uptimeMillis();
		// A down, a move and an up over 100 ms, from 10,10 through 40,60 to 80,90, make one free
		// stroke, which is sent with shapeType CURVE.
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 40, 60, 0));
		surface.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 80, 90, 0));
		CommandWBUpdate fromStudent = student.arrived(CommandWBUpdate.class);
		assertEquals("CURVE", fromStudent.getPaths().get(0).shapeType);

		student.teacher.send(student.id(), new CommandWBConfig(WBManagerBase.STOP_WB));
		student.waitFor(board::isFinishing, "the board to close");
		assertTrue(board.isFinishing());
	}

	/**
	 * Depth-first search that returns the first view of the type in pre-order, starting with the
	 * root, or null when no view matches.
	 */
	private static View find(View view, Class<?> type) {
		if (type.isInstance(view)) return view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}
}
