package com.drabelix.camerasearch;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** What the tests share: the device's Wi-Fi state, datagrams to the app and waiting on its main looper. */
final class TestSupport {
	private TestSupport() {
	}

	/** The device's Wi-Fi address is 127.0.0.1/8 (DhcpInfo holds the low byte first). */
	static void setLoopbackWifi() {
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.ipAddress = 0x0100007f;
		dhcp.netmask = 0x000000ff;
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	static void send(int port, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Runs the main looper, half a second of its clock for each tenth of a real second, until done or 15 s. */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// 150 steps of 100 ms give the 15 s limit. Each step moves the looper 500 ms, so
		// MainActivity's 500 ms polling runs once per step.
		for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		// Checked once more, so a timeout fails the test instead of returning quietly.
		assertTrue(done.getAsBoolean());
	}
}
