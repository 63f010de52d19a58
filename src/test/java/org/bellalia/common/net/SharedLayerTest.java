/*
 * Runs the shared network layer over real local sockets. It covers UDP announcements and datagram
 * commands, the Netty TCP server's ping, a full handshake with commands going both ways, and file
 * transfer over the side channel that SimpleThreadPooledServer serves. The tests share the teacher
 * from TestClass and the global Repository, so each student gets its own id, and entries added to
 * the Repository are removed in finally. Observers collect into CopyOnWriteArrayLists, which the
 * test thread can read while transport threads add to them.
 */
package org.bellalia.common.net;

import static org.bellalia.teacher.TestClass.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.bellalia.common.ClientMetaDataBase;
import org.bellalia.common.UserData;
import org.bellalia.common.commands.CommandFileCollect;
import org.bellalia.common.commands.CommandFileSend;
import org.bellalia.common.commands.CommandHandRaise;
import org.bellalia.common.commands.CommandHandshake;
import org.bellalia.common.commands.CommandSendMessage;
import org.bellalia.common.commands.CommandTestNetwork;
import org.bellalia.common.model.Repository;
import org.bellalia.commons.tools.JsonTools;
import org.bellalia.commons.tools.ObjectTools;
import org.bellalia.teacher.StandInTeacherController;
import org.bellalia.teacher.StandInTeacherFactory;
import org.bellalia.teacher.TestClass;
import org.bellalia.teacher.TestStudent;
import org.junit.Test;

public class SharedLayerTest {

	@Test
	public void aTeachersAnnouncementIsReadWithItsListenPort() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		TestStudent student = new TestStudent("announce-listener", "127.0.0.1");
		List<Announcement> heard = new CopyOnWriteArrayList<>();
		student.connections.getOnAnnounceArrived().addObserver((o, arg) -> heard.add((Announcement) arg));
		// The listener binds TestClass.selectorPort, where the teacher's announcements arrive.
		UdpTransport listener = new StandInTeacherFactory.PlainUdpTransport(student.connections, TestClass.selectorPort, 0);
		listener.start();
		try {
			await(() -> !heard.isEmpty(), "an announcement");
		} finally {
			// Stopping in finally frees the port even when no announcement arrives.
			listener.stop();
		}
		TeacherAnnouncement announcement = (TeacherAnnouncement) heard.get(0);
		assertEquals(teacher.getID(), announcement.getId());
		assertEquals("TEACHER", announcement.getType());
		// The announcement must carry the port that the teacher's local UDP transport listens on.
		assertEquals(teacher.getTeacherSimpleConnectionManager().udpTransportLocal.getListenPort(),
				announcement.getLocalDiscoveryListenPort());
		assertEquals("127.0.0.1", announcement.getInetAddress().getHostAddress());
		assertTrue(announcement.getHeaders().isEmpty()); // unlicensed: no class limit header
	}

	@Test
	public void aDatagramNamingAClassOutsideTheProtocolIsDropped() throws Exception {
		TestStudent student = new TestStudent("datagram-listener", "127.0.0.1");
		List<Object> arrived = new CopyOnWriteArrayList<>();
		student.connections.getOnMessageArrived().addObserver((o, arg) -> arrived.add(((UscMessage) arg).getData()));
		// One free port is reserved for this listener alone, apart from the teacher's ports.
		int port = TestClass.freePorts(1);
		UdpTransport listener = new StandInTeacherFactory.PlainUdpTransport(student.connections, port, 0);
		listener.start();
		try (DatagramSocket socket = new DatagramSocket()) {
			String raise = JsonTools.get().ObjToString(new CommandHandRaise(true));
			CommandHandRaise withFile = new CommandHandRaise(true);
			// A raw HashMap is used so that a File can be stored among the properties.
			withFile.properties = new HashMap();
			withFile.properties.put("where", new File("/tmp"));
			String prefix = "ALL|teacher|" + CommandHandRaise.class.getCanonicalName() + "|";
			// Each payload has the form target|sender|class|JSON. The first names a collection
			// class, the second is a hand raise whose properties hold a File, and the third is a
			// plain hand raise.
			for (String payload : new String[] { "ALL|teacher|java.util.ArrayList|[]", prefix + JsonTools.get().ObjToString(withFile), prefix + raise }) {
				byte[] bytes = payload.getBytes("UTF-8");
				socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName("127.0.0.1"), port));
				// The pause lets each datagram be handled before the next is sent. Once the last
				// one has arrived, the first two have already been decided.
				Thread.sleep(300);
			}
			await(() -> arrived.stream().anyMatch(c -> c instanceof CommandHandRaise), "the hand raise");
			// Exactly one command arrived, so both of the first two datagrams were dropped.
			assertEquals(1, arrived.size());
		} finally {
			listener.stop();
		}
	}

	/**
	 * The timeout makes the test fail rather than hang if doPing never returns.
	 */
	@Test(timeout = 30000)
	public void aPingThatIsNeverAnsweredFails() throws Exception {
		int port = TestClass.freePorts(2);
		NettyTcpServer server = new NettyTcpServer(port, new TestStudent("pinger", "127.0.0.1"));
		// The ping goes to the port above the server's. A plain ServerSocket there accepts the
		// connection but never replies, so doPing must return false.
		try (ServerSocket silent = new ServerSocket(port + 1)) {
			assertFalse(server.doPing("127.0.0.1"));
		} finally {
			// closeAll runs in finally, so the server's ports are released even if the assertion
			// fails.
			server.closeAll();
		}
	}

	@Test
	public void aHandshakeIsAcceptedAndCommandsFlowBothWays() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		List<UscMessage> arrived = new CopyOnWriteArrayList<>();
		teacher.getConnectionManagerBase().getOnMessageArrived().addObserver((o, arg) -> arrived.add((UscMessage) arg));
		// The student joins from its own local address, so the test can check that the teacher
		// records the address the student came from.
		TestStudent student = new TestStudent("handshake-student", "127.0.0.2").join(TestClass.tcpPort, null);

		// The teacher registers the student in the Repository once it accepts the handshake.
		await(() -> Repository.get().getUserById("handshake-student") != null, "the teacher to accept the student");
		assertEquals("127.0.0.2", Repository.get().getUserById("handshake-student").getIpAddress());
		await(() -> arrived.stream().anyMatch(m -> m.getData() instanceof CommandHandshake), "the handshake to be told");

		// Teacher to student: the message text must arrive unchanged among the student's received
		// commands.
		teacher.send("handshake-student", new CommandSendMessage("look up"));
		await(() -> student.received.stream().anyMatch(c -> c instanceof CommandSendMessage), "the message to reach the student");
		assertEquals("look up", student.received.stream().filter(c -> c instanceof CommandSendMessage)
				.map(c -> ((CommandSendMessage) c).getMessage()).findFirst().get());

		// Student to teacher: the message's from field must be the student's id, and the teacher
		// must set the hand flag on that user.
		student.send(new CommandHandRaise(true));
		await(() -> arrived.stream().anyMatch(m -> m.getData() instanceof CommandHandRaise), "the hand raise");
		UscMessage hand = arrived.stream().filter(m -> m.getData() instanceof CommandHandRaise).findFirst().get();
		assertEquals("handshake-student", hand.getFrom());
		await(() -> Repository.get().getUserById("handshake-student").isHand(), "the teacher to mark the hand");
	}

	@Test
	public void aFileCrossesTheSideChannelOnceAndComesBackWhenCollected() throws Exception {
		StandInTeacherController teacher = TestClass.teacher();
		TestStudent student = new TestStudent("file-student", "127.0.0.3").join(TestClass.tcpPort, null);
		File source = new File(student.getStorageDownloadsDefDir(), "notes.txt");
		FileUtils.writeStringToFile(source, "chapter one\nchapter two\n", "UTF-8");
		File arrived = new File(teacher.getStorageDownloadsDefDir(), "file-student_notes.txt");
		// Any copy left from an earlier run is deleted, so the length check below cannot pass on
		// stale content.
		arrived.delete();

		student.send(new CommandFileSend("BASEDIR/notes.txt", "BASEDIR/file-student_notes.txt", student.getStorageDownloadsDefDir(), true));
		// The test waits until the lengths match, then compares the bytes, because the file fills
		// in over time.
		await(() -> arrived.length() == source.length(), "the file to arrive");
		assertArrayEquals(FileUtils.readFileToByteArray(source), FileUtils.readFileToByteArray(arrived));
		// The first send must not be answered as already there.
		assertTrue(student.alreadyThere.isEmpty());

		// Sending the same file again must be answered as already there instead of being
		// transferred a second time.
		student.send(new CommandFileSend("BASEDIR/notes.txt", "BASEDIR/file-student_notes.txt", student.getStorageDownloadsDefDir(), true));
		await(() -> !student.alreadyThere.isEmpty(), "the second send to be answered as already there");
		// The student's own ping to the teacher's side channel must still succeed after both
		// transfers.
		assertTrue(student.client.doPing("127.0.0.1"));
	}

	@Test
	public void aFileIsCollectedAndTheSideChannelAnswersPingAndNetworkTest() throws Exception {
		int port = TestClass.freePorts(2);
		TestStudent collector = new TestStudent("collector", "127.0.0.1");
		TestStudent holder = new TestStudent("holder", "127.0.0.1");
		collector.sharedPrefrencesAdapter.putInt("file_transfer_max_rate", -1);
		NettyTcpServer server = new NettyTcpServer(port, collector);
		// The holder serves the side channel on the port above the collector's server, and runs it
		// on its own executor.
		SimpleThreadPooledServer sideChannel = new SimpleThreadPooledServer(port + 1, holder.getThreadExecutor(), holder);
		holder.getThreadExecutor().execute(sideChannel);
		// The holder is added to the global Repository for this test and removed again in finally.
		Repository.get().addStudent(new ClientMetaDataBase(new UserData("STUDENT", "holder", "holder"), "127.0.0.1"));
		try {
			File held = new File(holder.getStorageDownloadsDefDir(), "work.txt");
			FileUtils.writeStringToFile(held, "the answers", "UTF-8");
			File collected = new File(collector.getStorageDownloadsDefDir(), "holder/work.txt");
			collected.delete();
			// The collect is sent only once the side channel answers a ping, so it cannot go out
			// before the holder is listening.
			await(() -> server.doPing("127.0.0.1"), "the side channel to answer a ping");

			server.send("holder", new CommandFileCollect("BASEDIR/work.txt", "BASEDIR/holder/work.txt"), null, false);
			// The content is checked straight after send returns, so the collected file must
			// already be written by then.
			assertEquals("the answers", FileUtils.readFileToString(collected, "UTF-8"));


			try (Socket socket = new Socket("127.0.0.1", port + 1)) {
				// The raw protocol is a length-prefixed serialized command followed by the number
				// of payload bytes the command names, here 4096 zero bytes.
				byte[] command = ObjectTools.ObjToBytes(new CommandTestNetwork(4096, false));
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				out.writeInt(command.length);
				out.write(command);
				out.write(new byte[4096]);
				// The side channel must send the same 4096 bytes back.
				assertEquals(4096, IOUtils.readFully(socket.getInputStream(), 4096).length);
				// The timeout turns a side channel that never closes into a failure instead of a
				// hang.
				socket.setSoTimeout(5000);
				assertEquals(-1, socket.getInputStream().read()); // the side channel closes its end
			}

			// a file whose properties say nothing of a zip is taken and told
			List<Object> told = new CopyOnWriteArrayList<>();
			sideChannel.getOnMessageArrived().addObserver((o, arg) -> told.add(arg));
			FileUtils.writeStringToFile(new File(collector.getStorageDownloadsDefDir(), "task.txt"), "the task", "UTF-8");
			new File(holder.getStorageDownloadsDefDir(), "task.txt").delete();
			CommandFileSend send = new CommandFileSend("BASEDIR/task.txt", "BASEDIR/task.txt", collector.getStorageDownloadsDefDir(), true);
			send.properties = new HashMap<String, String>();
			send.properties.put("subject", "math");
			server.send("holder", send, null, false);
			// Only the subject property is set, and the file must still be taken and reported to
			// the side channel's observers.
			await(() -> told.stream().anyMatch(c -> c instanceof CommandFileSend), "the file to be told");
		} finally {
			Repository.get().removeStudent("holder");
			sideChannel.stop();
			server.closeAll();
		}
	}
}
