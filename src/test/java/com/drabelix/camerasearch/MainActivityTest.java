package com.drabelix.camerasearch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private StandInCamera hall;
	private StandInCamera gate;
	private ActivityController<MainActivity> main;

	@Before
	public void setUp() throws Exception {
		TestSupport.setLoopbackWifi();
		hall = new StandInCamera(Map.of("ip", "127.0.0.2", "uid", "HALL-0001", "mac", "00:11:22:33:44:02",
				"version", "1410", "sensor", "1", "SSID1", "Hall", "MODAL", "VMI113"));
		gate = new StandInCamera(Map.of("ip", "127.0.0.3", "uid", "GATE-0002", "mac", "00:11:22:33:44:03",
				"version", "1409", "sensor", "0", "SSID1", "Gate", "MODAL", "VMI113"));
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		hall.stop();
		gate.stop();
	}

	private ListView launchAndWaitForTwoRows() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = main.get().findViewById(R.id.lstCameras);
		TestSupport.waitFor(() -> {
			// A reply with too few fields is mixed into the traffic while waiting. The list must
			// still hold only the two complete cameras.
			TestSupport.send(9999, "TFTECHREPLY,broken,00:00:00:00:00:00");
			return list.getAdapter().getCount() >= 2;
		});
		// The wait accepts two or more rows, so this exact check is what rejects an extra row for
		// the broken reply.
		assertEquals(2, list.getAdapter().getCount());
		return list;
	}

	private String row(ListView list, String uid) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String row = (String) list.getAdapter().getItem(i);
			if (row.startsWith(uid)) {
				return row;
			}
		}
		return null;
	}

	@Test
	public void searchListsEachCameraAgainAfterRecreate() throws Exception {
		ListView list = launchAndWaitForTwoRows();
		assertTrue(row(list, "HALL-0001").contains("127.0.0.2"));
		assertTrue(row(list, "GATE-0002").contains("127.0.0.3"));

		// Recreate builds a new activity with its own locator and adapter, which must find both
		// cameras again without a tap on Search.
		main.recreate();
		ListView again = main.get().findViewById(R.id.lstCameras);
		TestSupport.waitFor(() -> again.getAdapter().getCount() == 2);
		assertTrue(row(again, "HALL-0001").contains("127.0.0.2"));
	}

	@Test
	public void tappedRowShowsDeviceInformationFromTheCamera() throws Exception {
		ListView list = launchAndWaitForTwoRows();
		// Picks HALL-0001's position whichever order the two rows arrived in.
		int position = row(list, "HALL-0001").equals(list.getAdapter().getItem(0)) ? 0 : 1;
		shadowOf(list).performItemClick(position);
		// This intent is reused below to build two separate DeviceInfoActivity instances.
		Intent intent = shadowOf(main.get()).getNextStartedActivity();

		DeviceInfoActivity info = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
		TextView name = info.findViewById(R.id.txtDeviceName);
		TextView model = info.findViewById(R.id.txtAppVersion);
		// UID, MAC, version and sensor match the extras MainActivity put in the intent. Name and
		// model appear only later, so the wait covers both before any assert.
		TestSupport.waitFor(() -> name.getText().length() > 0 && model.getText().length() > 0);
		assertEquals("Hall", name.getText().toString());
		assertEquals("VMI113", model.getText().toString());
		assertEquals("HALL-0001", ((TextView) info.findViewById(R.id.txtUIDNumber)).getText().toString());
		assertEquals("00:11:22:33:44:02", ((TextView) info.findViewById(R.id.txtMac)).getText().toString());
		assertEquals("1410", ((TextView) info.findViewById(R.id.txtFWVersion)).getText().toString());
		assertEquals("60HZ", ((TextView) info.findViewById(R.id.txtSensorType)).getText().toString());
		assertTrue(info.findViewById(R.id.btnCheckFirmware).isEnabled());

		info.findViewById(R.id.btnOK).performClick();
		assertTrue(info.isFinishing());
		// OK finishes with RESULT_OK; Back on a fresh instance from the same intent finishes with
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());

		DeviceInfoActivity back = Robolectric.buildActivity(DeviceInfoActivity.class, intent).setup().get();
		back.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
	}

	@Test
	public void aboutShowsTheManifestVersion() throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		RoboMenu menu = new RoboMenu(main.get());
		main.get().onCreateOptionsMenu(menu);
		MenuItem item = menu.getItem(0);
		assertEquals("About", item.getTitle().toString());
		main.get().onOptionsItemSelected(item);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about instanceof AboutDialog);
		// 1.0 is the versionName that onOptionsItemSelected reads from the package manager for the
		// About dialog.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.txtVersion)).getText().toString());
	}
}
