package com.drabelix.camerasearch;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start (README): launches MainActivity as the launcher does, with the device's Wi-Fi on
 * loopback, and prints the cameras it lists during ten seconds. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		TestSupport.setLoopbackWifi();
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = main.get().findViewById(R.id.lstCameras);
		// Ten rounds. Each sleeps a real second so camera replies can arrive, then moves the main
		// looper's clock a second so the 500 ms polling runs.
		for (int second = 0; second < 10; second++) {
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		System.out.println(main.get().getTitle() + ": " + list.getAdapter().getCount() + " camera(s)");
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			System.out.println("  " + list.getAdapter().getItem(i));
		}
		// Destroying the activity stops its locator.
		main.pause().stop().destroy();
	}
}
