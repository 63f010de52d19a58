package org.bellalia.teacher;

import static org.bellalia.teacher.TestClass.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.commons.io.FileUtils;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.UserData;
import org.bellalia.common.commands.CommandBlockNetwork;
import org.bellalia.common.commands.CommandForwardCommand;
import org.bellalia.common.commands.CommandQuiz;
import org.bellalia.common.commands.CommandReplyQuiz;
import org.bellalia.common.commands.CommandSendConfig;
import org.bellalia.common.commands.CommandSendMessage;
import org.bellalia.common.commands.CommandSilence;
import org.bellalia.common.commands.CommandStopAll;
import org.bellalia.common.commands.CommandThumbnailStream;
import org.bellalia.common.model.QuizData;
import org.bellalia.common.model.Repository;
import org.junit.Test;

public class TeacherJobsTest {

	@Test
	public void anUnlicensedTeacherRefusesClientActivationWithItsReason() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		HashMap<String, String> properties = new HashMap<>();
		// Asks for client activation in the handshake properties.
		properties.put("activation", "client");
		TestStudent student = new TestStudent("client-activated", "127.0.0.4").join(TestClass.tcpPort, properties);

		await(() -> student.received.stream().anyMatch(c -> c instanceof CommandSendConfig), "the refusal");
		CommandSendConfig refusal = (CommandSendConfig) student.received.stream().filter(c -> c instanceof CommandSendConfig)
				.findFirst().get();
		// The refusal carries the teacher's text for no_client_activation and a discovery port of
		// 0; the teacher then closes the connection without registering the student.
		assertEquals(teacher.getMessage("no_client_activation"), refusal.properties.get("message"));
		assertEquals(0, refusal.getConfigs().get("prefrence_class_local_discovery_port"));
		await(() -> student.client.isClosed(), "the teacher to close the connection");
		assertNull(Repository.get().getUserById("client-activated"));
	}

	@Test
	public void persistentCommandsReachStudentsThatConnectLater() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		// Both commands go out before any student joins, so the late student can receive them only
		// by replay.
		teacher.sendToAll(new CommandSilence(true));
		teacher.sendToAll(new CommandBlockNetwork(true));
		try {
			TestStudent late = new TestStudent("late-student", "127.0.0.5").join(TestClass.tcpPort, null);
			await(() -> late.received.stream().anyMatch(c -> c instanceof CommandSilence)
					&& late.received.stream().anyMatch(c -> c instanceof CommandBlockNetwork), "the persistent commands");
			assertTrue(late.received.stream().filter(c -> c instanceof CommandBlockNetwork)
					.allMatch(c -> ((CommandBlockNetwork) c).isBlock()));
		} finally {
			// Stop all and an unblock end the persistent commands, so students joining afterwards,
			// here and in other tests, get neither.
			teacher.sendToAll(new CommandStopAll());
			teacher.sendToAll(new CommandBlockNetwork(false));
		}
		TestStudent afterStop = new TestStudent("after-stop", "127.0.0.6").join(TestClass.tcpPort, null);
		await(() -> Repository.get().getUserById("after-stop") != null, "the student to join");
		// The pause gives any replay time to arrive, so the absence check below has force.
		Thread.sleep(500);
		assertFalse(afterStop.received.stream().anyMatch(c -> c instanceof CommandSilence || c instanceof CommandBlockNetwork));
	}

	@Test
	public void persistentCommandsKeepWhomTheyWentTo() throws Exception {
		String[] ids = { "kept-1", "kept-2", "kept-3" };
		for (String id : ids) {
			Repository.get().addStudent(new ClientMetaDataBase(new UserData("STUDENT", id, id), "127.0.1." + id.charAt(5)));
		}
		try {
			// A fresh manager is driven directly, with no connection; an empty list means the
			// whole class.
			PersistantCommandsManager persistent = new PersistantCommandsManager();
			// a later command to one student is not replayed to all
			persistent.sendToSelectedOrAll(new CommandSilence(true), new ArrayList<>());
			persistent.sendToSelectedOrAll(new CommandSilence(true), new ArrayList<>(Arrays.asList("kept-1")));
			assertFalse(persistent.istoAll);
			// The second call replaces the whole-class target with kept-1 alone.
			assertEquals(Arrays.asList("kept-1"), new ArrayList<>(persistent.currentCommandStudents.keySet()));

			// freeing one of a class blocked whole keeps the others blocked
			persistent.sendToSelectedOrAll(new CommandBlockNetwork(true), new ArrayList<>());
			persistent.sendToSelectedOrAll(new CommandBlockNetwork(false), new ArrayList<>(Arrays.asList("kept-1")));
			assertTrue(persistent.currentCommandNetworkBlockStudents.containsKey("kept-2"));
			// Freeing kept-1 after a whole-class block turns the block into a per-student one that
			// still holds kept-2.
			assertFalse(persistent.istoAllBlockNetwork || persistent.currentCommandNetworkBlockStudents.containsKey("kept-1"));
		} finally {
			for (String id : ids) {
				Repository.get().removeStudent(id);
			}
		}
	}

	@Test
	public void quizRepliesAreCountedOncePerStudent() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		QuizData quiz = new QuizData("2+2?", 1, new String[] { "3", "4", "5" });
		QuizManager.get().addQuiz(quiz);
		TestStudent student = new TestStudent("quiz-student", "127.0.0.7").join(TestClass.tcpPort, null);
		await(() -> Repository.get().getUserById("quiz-student") != null, "the student to join");
		teacher.send("quiz-student", new CommandQuiz(quiz));
		await(() -> student.received.stream().anyMatch(c -> c instanceof CommandQuiz), "the quiz");

		// The second reply picks another answer, but only the first is counted: it is recorded as
		// "B-" plus the student ID, with one vote for answer 1 and none for answer 2.
		student.send(new CommandReplyQuiz(quiz, 1));
		student.send(new CommandReplyQuiz(quiz, 2));
		await(() -> !QuizManager.get().getStudentResultsList("2+2?").isEmpty(), "the reply");
		// The pause lets the second reply be processed before the counts are read.
		Thread.sleep(300);
		assertEquals(Arrays.asList("B-quiz-student"), QuizManager.get().getStudentResultsList("2+2?"));
		assertEquals(1, QuizManager.get().getRes(1, "2+2?"));
		assertEquals(0, QuizManager.get().getRes(2, "2+2?"));
	}

	@Test
	public void aForwardedCommandReachesTheStudentsItNames() throws Exception {
		TestClass.teacher();
		TestStudent sender = new TestStudent("forwarder", "127.0.0.8").join(TestClass.tcpPort, null);
		TestStudent receiver = new TestStudent("forwarded-to", "127.0.0.9").join(TestClass.tcpPort, null);
		await(() -> Repository.get().getUserById("forwarded-to") != null && Repository.get().getUserById("forwarder") != null,
				"both students to join");

		// The student asks the teacher to pass a message on to forwarded-to only; the sender must
		// not get a copy back.
		sender.send(new CommandForwardCommand(new CommandSendMessage("psst"), new ArrayList<>(Arrays.asList("forwarded-to")), false));
		await(() -> receiver.received.stream().anyMatch(c -> c instanceof CommandSendMessage), "the forwarded message");
		assertEquals("psst", receiver.received.stream().filter(c -> c instanceof CommandSendMessage)
				.map(c -> ((CommandSendMessage) c).getMessage()).findFirst().get());
		assertFalse(sender.received.stream().anyMatch(c -> c instanceof CommandSendMessage));
	}

	@Test
	public void thumbnailsAreKeptOnlyWithinTheByteLimit() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		// With a 100-byte limit, the 60-byte thumbnail is saved under the sender's ID and the
		// 200-byte one is dropped.
		teacher.sharedPrefrencesAdapter.putInt("max_thumbnail_bytes", 100);
		TestStudent small = new TestStudent("small-thumb", "127.0.0.10").join(TestClass.tcpPort, null);
		TestStudent large = new TestStudent("large-thumb", "127.0.0.11").join(TestClass.tcpPort, null);
		File smallFile = new File("target/test-teacher/thumbnails/small-thumb.jpg");
		File largeFile = new File("target/test-teacher/thumbnails/large-thumb.jpg");
		// Files left from an earlier run would skew both checks, so they are deleted first.
		smallFile.delete();
		largeFile.delete();

		CommandThumbnailStream thumbnail = new CommandThumbnailStream("small-thumb");
		byte[] image = new byte[60];
		Arrays.fill(image, (byte) 7);
		thumbnail.setImageBytes(image);
		small.client.send(thumbnail, null, false);
		CommandThumbnailStream tooLarge = new CommandThumbnailStream("large-thumb");
		tooLarge.setImageBytes(new byte[200]);
		large.client.send(tooLarge, null, false);

		await(() -> smallFile.length() == image.length, "the thumbnail file");
		assertArrayEquals(image, FileUtils.readFileToByteArray(smallFile));
		Thread.sleep(300);
		assertFalse(largeFile.exists());
	}
}
