package licenceserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the product's licence server, which cannot be had here. It listens on 127.0.0.1
 * and refuses every activation, answering as the real server does for an unknown product id. Point
 * the setting activation_server_uri at uri().
 */
public class LicenceServerStandIn {
	public static final String REFUSAL = "No such product ID";

	private final HttpServer server;

	public LicenceServerStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (InputStream request = exchange.getRequestBody()) {
				request.readAllBytes();
			}
			byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		server.start();
	}

	public String uri() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/activate";
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		LicenceServerStandIn server = new LicenceServerStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("licence server stand-in at " + server.uri());
	}
}
