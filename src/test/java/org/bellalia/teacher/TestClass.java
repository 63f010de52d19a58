/*
 * Holds the shared test teacher and the helpers the teacher tests use: picking free ports and
 * polling until a condition holds.
 */
package org.bellalia.teacher;

import java.io.File;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Random;
import java.util.function.BooleanSupplier;

import com.radix.activation.ActivationManager;

/**
 * One stand-in teacher for all tests of this JVM (the teacher classes keep singletons), on ports
 * picked free on 127.0.0.1, announcing to 127.0.0.1.
 */
public class TestClass {
	public static int tcpPort;
	public static int selectorPort;
	private static StandInTeacherController teacher;

	/**
	 * The ports must be chosen and published as system properties before the controller is built;
	 * await then blocks until initialisation reports done. synchronized stops concurrent first
	 * calls from starting two teachers.
	 */
	public static synchronized StandInTeacherController teacher() throws Exception {
		if (teacher == null) {
			// Two consecutive free ports are reserved, and tcpPort is the first of them.
			tcpPort = freePorts(2);
			selectorPort = freePorts(1);
			System.setProperty("pref.prefrence_tcp_server_port", String.valueOf(tcpPort));
			System.setProperty("pref.prefrence_class_selector_port", String.valueOf(selectorPort));
			teacher = new StandInTeacherController(new File("target/test-teacher"), new ActivationManager());
			StandInTeacher program = new StandInTeacher(teacher);
			teacher.initAsyncOnce();
			await(() -> teacher.initDone, "the teacher to start");
			program.printArrivals();
		}
		return teacher;
	}

	/** The first of count free consecutive ports, TCP and UDP. */
	public static int freePorts(int count) {
		Random random = new Random();
		while (true) {
			// Each candidate run starts in 30000 to 49999. Every port in it is bound and released
			// for TCP and UDP, and any failure restarts with a new random start, so the loop runs
			// until a free run is found.
			int first = 30000 + random.nextInt(20000);
			try {
				for (int port = first; port < first + count; port++) {
					new ServerSocket(port).close();
					new DatagramSocket(port).close();
				}
				return first;
			} catch (Exception e) {
				// taken: try another
			}
		}
	}

	public static void await(BooleanSupplier condition, String what) throws InterruptedException {
		// Polls every 20 ms for up to 10000 ms, then fails with the given description.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
