package com.drabelix.camerasearch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.FirmwareServer;
import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoActivityTest {
	/**
	 * The camera reports 1410, so the 1411 in this name is what the offer and the upgrade label
	 * are expected to show.
	 */
	private static final String FIRMWARE = "IPCAM-1.0-VMI113-1411.bin";

	@Rule
	public TemporaryFolder serverFolder = new TemporaryFolder();
	private StandInCamera camera;
	private FirmwareServer server;
	private ActivityController<MainActivity> main;
	private DeviceInfoActivity info;
	/**
	 * Filled with i*7 as bytes, a non-constant pattern, so a copy that drops or reorders bytes
	 * fails the array comparisons.
	 */
	private byte[] firmware = new byte[5000];

	/** Opens the camera's DeviceInfoActivity from MainActivity's list, once its model has come. */
	@Before
	public void setUp() throws Exception {
		TestSupport.setLoopbackWifi();
		camera = new StandInCamera(Map.of("ip", "127.0.0.4", "uid", "YARD-0004", "mac", "00:11:22:33:44:04",
				"version", "1410", "sensor", "1", "MODAL", "VMI113"));
		// Port 0 lets the system pick a free port, which port() reads back.
		server = new FirmwareServer(serverFolder.getRoot(), 0);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.port()));
		for (int i = 0; i < firmware.length; i++) {
			firmware[i] = (byte) (i * 7);
		}
		Files.write(new File(serverFolder.getRoot(), FIRMWARE).toPath(), firmware);

		main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = main.get().findViewById(R.id.lstCameras);
		// Exactly one row is expected, since only this camera announces itself.
		TestSupport.waitFor(() -> list.getAdapter().getCount() == 1);
		shadowOf(list).performItemClick(0);
		info = Robolectric.buildActivity(DeviceInfoActivity.class, shadowOf(main.get()).getNextStartedActivity())
				.setup().get();
		TextView model = info.findViewById(R.id.txtAppVersion);
		// Waiting for the model shows that the camera's HTTP answers have arrived before any test
		// presses a button.
		TestSupport.waitFor(() -> model.getText().toString().equals("VMI113"));
	}

	@After
	public void tearDown() {
		main.pause().stop().destroy();
		camera.stop();
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private File local(String name) {
		return new File(Environment.getExternalStorageDirectory(), "ExampleVendor/Firmware/" + name);
	}

	/** Publishes the list, presses Check Firmware and waits for the download of the list to end. */
	private Dialog checkFirmware(String listLine) throws Exception {
		// The list served for the model holds only listLine.
		Files.write(new File(serverFolder.getRoot(), "VMI113_FIRMWARE.txt").toPath(),
				(listLine + "\n").getBytes(StandardCharsets.UTF_8));
		info.findViewById(R.id.btnCheckFirmware).performClick();
		Dialog downloading = ShadowDialog.getLatestDialog();
		// The dialog shown on click is dismissed when the list download ends. Waiting on that also
		// works when no offer follows.
		TestSupport.waitFor(() -> shadowOf(downloading).hasBeenDismissed());
		return downloading;
	}

	/** Checks, then takes the offer and waits for the firmware's download to end. */
	private void download() throws Exception {
		checkFirmware(FIRMWARE);
		// Accepts the offer; the next alert announces the upgrade once the firmware is stored.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		TestSupport.waitFor(() -> String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())
				.startsWith("You can Upgrade Firmware ver 1411"));
	}

	@Test
	public void checkFirmwareOffersTheServersVersion() throws Exception {
		checkFirmware(FIRMWARE);
		// The downloaded list is also saved locally, byte for byte.
		assertEquals(FIRMWARE + "\n", new String(Files.readAllBytes(local("VMI113_FIRMWARE.txt").toPath()),
				StandardCharsets.UTF_8));
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(offer.isShowing());
		assertTrue(shadowOf(offer).getMessage().toString().startsWith("There is a new Firmware ver 1411"));
		// Upgrade stays disabled until the firmware file itself has been downloaded.
		assertFalse(info.findViewById(R.id.btnUpgradeFirmware).isEnabled());
	}

	@Test
	public void listLineOfAnotherFormOffersNothing() throws Exception {
		// A name without the trailing version part offers nothing, so the latest dialog is still
		// the dismissed download dialog.
		Dialog downloading = checkFirmware("IPCAM-1.0-VMI113.bin");
		assertSame(downloading, ShadowDialog.getLatestDialog());
	}

	@Test
	public void downloadKeepsTheServersFirmwareAndOffersTheUpgrade() throws Exception {
		download();
		assertArrayEquals(firmware, Files.readAllBytes(local(FIRMWARE).toPath()));
		Button upgrade = info.findViewById(R.id.btnUpgradeFirmware);
		assertTrue(upgrade.isEnabled());
		assertTrue(upgrade.getText().toString().endsWith("(ver-1411)"));

		// Checking again after the download is expected to report the same version.
		checkFirmware(FIRMWARE);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Same version"));
	}

	@Test
	public void failedDownloadOffersNoUpgrade() throws Exception {
		// With the file gone the server answers 404, so the firmware download fails.
		new File(serverFolder.getRoot(), FIRMWARE).delete();
		checkFirmware(FIRMWARE);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog downloading = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> shadowOf(downloading).hasBeenDismissed());
		assertEquals("Download failed", ShadowToast.getTextOfLatestToast());
		assertFalse(info.findViewById(R.id.btnUpgradeFirmware).isEnabled());
		// No partial file may be left behind after the failure.
		assertFalse(local(FIRMWARE).exists());
	}

	@Test
	public void upgradeSendsTheFirmwareToTheCamera() throws Exception {
		download();
		info.findViewById(R.id.btnUpgradeFirmware).performClick();
		// uploaded is volatile and set on the camera's server thread, so this poll sees the value.
		TestSupport.waitFor(() -> camera.uploaded != null);
		assertArrayEquals(firmware, camera.uploaded);
		AlertDialog pleaseWait = ShadowAlertDialog.getLatestAlertDialog();
		TestSupport.waitFor(() -> shadowOf(pleaseWait).hasBeenDismissed());
		// The please-wait alert shown for the upload must carry that text and be dismissed once
		// the upload ends.
		assertEquals(info.getText(R.string.dlgPleaseWait), shadowOf(pleaseWait).getMessage());
	}

	@Test
	public void upgradeToAnUnreachableCameraSaysItFailed() throws Exception {
		download();
		// Stopping the camera closes its HTTP server, so the upload cannot connect.
		camera.stop();
		info.findViewById(R.id.btnUpgradeFirmware).performClick();
		Dialog uploading = ShadowDialog.getLatestDialog();
		TestSupport.waitFor(() -> "Upgrade failed".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shadowOf(uploading).hasBeenDismissed());
	}

	@Test
	public void tagMissingFromTheReplyGivesEmptyName() throws Exception {
		// This camera has no SSID1 setting, so its tag answer is a bare newline. Once entry 1 of
		// m_tag_list reports getTag, the name field must read empty.
		TestSupport.waitFor(() -> info.m_tag_list[1].getTag);
		assertEquals("", ((TextView) info.findViewById(R.id.txtDeviceName)).getText().toString());
	}
}
