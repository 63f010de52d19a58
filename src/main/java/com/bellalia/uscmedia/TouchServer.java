package com.bellalia.uscmedia;

import android.content.Context;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Takes the touches of a viewer of this screen, sent as TouchClient sends them to port 37766: a
 * header of three big-endian ints (the viewer's width, height and orientation), then 12-byte events
 * (action, x, y). Each connection gets a touchHandler that puts them on this screen.
 */
public class TouchServer extends Thread {
	static Logger log = LoggerFactory.getLogger(TouchServer.class);

	public static final int PORT = 37766;

	public TouchHandler touchHandler;
	private final Context context;

	public TouchServer(Context context) {
		this.context = context;
		setName("touch server");
		setDaemon(true);
	}

	@Override
	public void run() {
		try (ServerSocket server = new ServerSocket(PORT)) {
			while (true) {
				try (Socket socket = server.accept()) {
					DataInputStream in = new DataInputStream(socket.getInputStream());
					int width = in.readInt();
					int height = in.readInt();
					in.readInt();
					touchHandler = new TouchHandler(context, width, height);
					while (true) {
						touchHandler.onTouch(in.readInt(), in.readInt(), in.readInt());
					}
				} catch (Exception e) {
					log.debug("viewer gone: " + e);
				}
			}
		} catch (Exception e) {
			log.error("", e);
		}
	}
}
