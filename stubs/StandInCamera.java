/*
 * Stand-in for an IP camera, a device that is not rebuilt here; JDK only.
 * While it runs it sends its search reply to UDP port 9999 on loopback once a second (IpcamLocator
 * binds 10000 itself, so the stand-in cannot hear its queries on one machine), and it serves HTTP on
 * port 80 of its own loopback address: GET /goform/GetFileCfg?tagfile=..&tag=X and
 * GET /goform/GetCfg?tag=X answer X="value" from its settings, and POST /cgi-bin/upload.cgi keeps
 * the multipart part named "filename" once the Basic authorization is admin:88888888.
 * Settings, as key=value arguments: ip (127.0.0.2, 127.0.0.3, ...), uid, mac, version, sensor,
 * SSID1 (the name), MODAL (the model), upload (a file to write what was uploaded to, optional).
 *
 * Run: java stubs/StandInCamera.java ip=127.0.0.2 uid=CAM001 mac=00:11:22:33:44:55 version=1410 sensor=1 SSID1=Hall MODAL=VMI113
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StandInCamera {
	private static final String AUTHORIZATION = "Basic "
			+ Base64.getEncoder().encodeToString("admin:88888888".getBytes(StandardCharsets.UTF_8));

	public final Map<String, String> settings;
	public volatile byte[] uploaded;
	private final HttpServer http;
	private final DatagramSocket udp = new DatagramSocket();

	public StandInCamera(Map<String, String> settings) throws IOException {
		this.settings = settings;
		String ip = settings.get("ip");
		http = HttpServer.create(new InetSocketAddress(ip, 80), 0);
		http.createContext("/goform/", this::answerTag);
		http.createContext("/cgi-bin/upload.cgi", this::takeUpload);
		http.start();

		// 0 reply, 1 name, 2 MAC, 3 ip:port, 4 netmask, 5 gateway, 6 DNS, 7 HTTP port, 8 model,
		// 9 firmware version, 10 UID, 11 sensor
		byte[] reply = String.join(",", "TFTECHREPLY", get("SSID1"), get("mac"), ip + ":80", "255.0.0.0",
				"127.0.0.1", "127.0.0.1", "80", get("MODAL"), get("version"), get("uid"), get("sensor"))
				.getBytes(StandardCharsets.UTF_8);
		Thread announcer = new Thread(() -> {
			while (!udp.isClosed()) {
				try {
					udp.send(new DatagramPacket(reply, reply.length, InetAddress.getLoopbackAddress(), 9999));
					Thread.sleep(1000);
				} catch (IOException | InterruptedException e) {
					return;
				}
			}
		});
		announcer.setDaemon(true);
		announcer.start();
	}

	private String get(String key) {
		return settings.getOrDefault(key, "");
	}

	private void answerTag(HttpExchange exchange) throws IOException {
		String tag = "";
		for (String param : exchange.getRequestURI().getQuery().split("&")) {
			if (param.startsWith("tag=")) {
				tag = param.substring(4);
			}
		}
		String value = settings.get(tag);
		answer(exchange, 200, value == null ? "\n" : tag + "=\"" + value + "\"\n");
	}

	private void takeUpload(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			answer(exchange, 401, "Unauthorized\n");
			return;
		}
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + type.split("boundary=")[1].split(";")[0];
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd > 0 && part.substring(0, headEnd).contains("name=\"filename\"")) {
				uploaded = part.substring(headEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
				System.out.println("received " + uploaded.length + " bytes of firmware");
				if (settings.containsKey("upload")) {
					Files.write(Paths.get(settings.get("upload")), uploaded);
				}
			}
		}
		answer(exchange, 200, "Upgrade OK\n");
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}

	public void stop() {
		udp.close();
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> settings = new HashMap<>();
		for (String arg : args) {
			settings.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		}
		new StandInCamera(settings);
		System.out.println("camera " + settings.get("uid") + " at " + settings.get("ip"));
	}
}
