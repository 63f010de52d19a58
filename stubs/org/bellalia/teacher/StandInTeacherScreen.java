package org.bellalia.teacher;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Part of the stand-in teacher program (not this project's product). Serves the teacher's screen
 * while a broadcast is on: one image, sent again and again as the frames the student's viewer
 * reads (length, then JPEG), and nothing while it is off; and prints the touches the viewer sends
 * back on port 37766 (the screen's size and orientation, then action, x and y of each touch).
 */
class StandInTeacherScreen {

	private volatile byte[] image;
	private ServerSocket frames;

	/** Serves the image on the port from now on, until stop. */
	synchronized void start(int port, byte[] jpeg) throws IOException {
		image = jpeg;
		if (frames == null) {
			frames = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			daemon(() -> serve(frames, this::sendFrames));
			ServerSocket touches = new ServerSocket(37766, 50, InetAddress.getLoopbackAddress());
			daemon(() -> serve(touches, this::printTouches));
		}
	}

	void stop() {
		image = null;
	}

	private interface Client {
		void run(Socket socket) throws Exception;
	}

	private static void daemon(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
	}

	private static void serve(ServerSocket server, Client client) {
		while (true) {
			try {
				Socket socket = server.accept();
				daemon(() -> {
					try (Socket s = socket) {
						client.run(s);
					} catch (Exception e) {
						// the student went away
					}
				});
			} catch (IOException e) {
				return;
			}
		}
	}

	private void sendFrames(Socket viewer) throws Exception {
		DataOutputStream out = new DataOutputStream(viewer.getOutputStream());
		while (true) {
			byte[] frame = image;
			if (frame != null) {
				out.writeInt(frame.length);
				out.write(frame);
				out.flush();
			}
			Thread.sleep(200);
		}
	}

	private void printTouches(Socket viewer) throws IOException {
		DataInputStream in = new DataInputStream(viewer.getInputStream());
		String from = viewer.getInetAddress().getHostAddress();
		System.out.println("touches from " + from + ": screen " + in.readInt() + "x" + in.readInt() + " orientation " + in.readInt());
		while (true) {
			System.out.println("touch from " + from + ": action " + in.readInt() + " at " + in.readInt() + "," + in.readInt());
		}
	}
}
