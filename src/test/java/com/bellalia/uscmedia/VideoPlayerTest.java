/*
 * Drives a launched student through a whole teacher video session. A start command must make the
 * student start VideoPlayer with a playbin launch command built from the URL and with CAN_BACK set
 * to "false". Seek and restart commands must then reach the app as broadcasts that carry their
 * values, and a stop command must finish the player. The player is built from the captured intent,
 * so it sees the same extras a real launch would give it.
 */
package com.bellalia.uscmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.bellalia.common.commands.CommandPlayerRestart;
import org.bellalia.common.commands.CommandPlayerSeek;
import org.bellalia.common.commands.CommandStartVideo;
import org.bellalia.common.commands.CommandStopVideo;
import org.bellalia.student.RunningStudent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

	@Test
	public void theTeachersVideoPlaysFollowsSeekAndRestartAndStops() throws Exception {
		RunningStudent student = new RunningStudent().launch().join();
		student.teacher.send(student.id(), new CommandStartVideo("http://127.0.0.1:8080/film.mp4", "127.0.0.1", 0));
		Intent start = student.started(VideoPlayer.class);
		assertEquals("playbin uri=http://127.0.0.1:8080/film.mp4", start.getStringExtra("launch_command"));
		assertEquals("false", start.getStringExtra("CAN_BACK"));
		// setup() runs the activity through its creation, so it can take part in the broadcasts
		// that follow. The assertion just below checks that it has not ended at once.
		VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, start).setup().get();
		assertFalse(player.isFinishing());

		student.teacher.send(student.id(), new CommandPlayerSeek(30));
		// The seek goes through the teacher's send before it is turned into a broadcast, so the
		// test polls for it rather than checking once. The value 30 must come through unchanged as
		// desired_position.
		student.waitFor(() -> shadowOf(student.app).getBroadcastIntents().stream()
				.anyMatch(i -> "player_remote_position".equals(i.getAction()) && i.getIntExtra("desired_position", 0) == 30), "the seek");
		// A broadcast alone proves nothing if no one listens, so a receiver must also be
		// registered for the action.
		assertTrue(shadowOf(student.app).hasReceiverForIntent(new Intent("player_remote_position")));
		student.teacher.send(student.id(), new CommandPlayerRestart(1234));
		student.waitFor(() -> shadowOf(student.app).getBroadcastIntents().stream()
				.anyMatch(i -> "player_restart".equals(i.getAction()) && i.getLongExtra("basetime", 0) == 1234), "the restart");
		assertTrue(shadowOf(student.app).hasReceiverForIntent(new Intent("player_restart")));

		student.teacher.send(student.id(), new CommandStopVideo());
		// The stop command gets no broadcast check; the only sign it worked is the player
		// finishing.
		student.waitFor(player::isFinishing, "the player to close");
	}
}
