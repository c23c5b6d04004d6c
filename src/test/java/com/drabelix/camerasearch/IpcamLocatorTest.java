/*
 * Drives an IpcamLocator on a bare Activity with loopback datagrams: commands go to port 9998 and
 * search replies to 9999. Each command is resent until the watched field reads the expected value,
 * since the socket may not be listening yet.
 */
package com.drabelix.camerasearch;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IpcamLocatorTest {
	private IpcamLocator locator;

	@Before
	public void setUp() {
		locator = new IpcamLocator(Robolectric.buildActivity(Activity.class).setup().get(), "");
	}

	@After
	public void tearDown() {
		locator.onStop();
	}

	/** Sends the datagram until the locator is listening and the field reads expected. */
	private void command(String text, IntSupplier field, int expected) throws Exception {
		TestSupport.waitFor(() -> {
			TestSupport.send(9998, text);
			return field.getAsInt() == expected;
		});
	}

	@Test
	public void commandFeedbackSetsLightStepAndView() throws Exception {
		// ON gives status 1 and any other word 0. A numeric step is kept and a non-number gives 0.
		// #E 3 sets view_num to 3, #V E gives 100, and an unknown #V letter gives -1.
		command("#L 1 ON", () -> locator.lighe_one_status, 1);
		command("#L 1 X", () -> locator.lighe_one_status, 0);
		command("#S 1 5", () -> locator.lighe_one_step, 5);
		command("#S 1 x", () -> locator.lighe_one_step, 0);
		command("#E 3 x", () -> locator.view_num, 3);
		command("#V E x", () -> locator.view_num, 100);
		command("#V z x", () -> locator.view_num, -1);
	}

	@Test
	public void replyFromAKnownUidUpdatesItsCamera() throws Exception {
		// The last field is the sensor flag: 1 is read as 60HZ and 0 as 50HZ.
		String reply = "TFTECHREPLY,Hall,00:11:22:33:44:05,%s:80,255.0.0.0,127.0.0.1,127.0.0.1,80,VMI113,1410,HALL-0005,%s";
		TestSupport.waitFor(() -> {
			TestSupport.send(9999, String.format(reply, "127.0.0.5", "1"));
			return locator.getLength() == 1;
		});
		assertEquals("60HZ", locator.getIpcam("HALL-0005").getSensor());
		// Cleared here so the wait below sees only the change caused by the second reply.
		locator.list_change = false;

		TestSupport.send(9999, String.format(reply, "127.0.0.6", "0"));
		TestSupport.waitFor(() -> locator.list_change);
		// Same UID with a new address updates the existing entry instead of adding one.
		assertEquals(1, locator.getLength());
		assertEquals("127.0.0.6", locator.getIpcam("HALL-0005").getAddress());
		assertEquals("50HZ", locator.getIpcam("HALL-0005").getSensor());
	}
}
