/*
 * Stand-in for the vendor's firmware server; JDK only. Serves the files of one folder under
 * /Firmware/ over HTTP on loopback. The app names the server as http://www.examplevendor.example/
 * and fetches with URLConnection, so runs reach this stand-in through Java's http.proxyHost and
 * http.proxyPort, which send it the full URL.
 *
 * Run: java stubs/FirmwareServer.java FOLDER PORT
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareServer {
	private final HttpServer http;

	public FirmwareServer(File folder, int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/Firmware/", exchange -> {
			File file = new File(folder, new File(exchange.getRequestURI().getPath()).getName());
			if (file.isFile()) {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		FirmwareServer server = new FirmwareServer(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("firmware server on 127.0.0.1:" + server.port() + ", serving " + args[0]);
	}
}
