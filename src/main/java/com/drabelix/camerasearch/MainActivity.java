/*
 * Finds cameras on the local network and lists them. onCreate makes an IpcamLocator, asks it to
 * broadcast a search and starts a main-thread poll every 500 ms. The poll rebuilds the list only
 * when the locator has set list_change. CameraList, DeviceList and the adapter rows are filled in
 * the same order, so a tapped row's position indexes CameraList. onDestroy removes the poll before
 * stopping the locator, so no later run reads a stopped locator.
 */
package com.drabelix.camerasearch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * The launcher: lists the cameras IpcamLocator finds and opens DeviceInfoActivity for a tapped one.
 */
public class MainActivity extends Activity {
	/**
	 * These lists are static, so they outlive the activity; refreshList clears both before
	 * refilling them.
	 */
	public static ArrayList<DeviceInfo> DeviceList = new ArrayList<DeviceInfo>();
	public static ArrayList<LocalCamera> CameraList = new ArrayList<LocalCamera>();

	private final static int SEARCH_TRYING = 3;
	/**
	 * Poll interval of checkListRunnable, in milliseconds.
	 */
	private final static int CHECK_LIST_DELAY = 500;
	private IpcamLocator m_locator;
	private ArrayAdapter<String> m_adapter;
	private Handler m_Handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		m_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lstCameras = findViewById(R.id.lstCameras);
		lstCameras.setAdapter(m_adapter);
		lstCameras.setOnItemClickListener(lstCamerasOnItemClickListener);
		findViewById(R.id.btnSearch).setOnClickListener(btnSearchOnClickListener);

		m_locator = new IpcamLocator(this, "");
		m_locator.sendBroadcast(SEARCH_TRYING);
		m_Handler.post(checkListRunnable);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_Handler.removeCallbacks(checkListRunnable);
		m_locator.onStop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.txtAbout);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Stays empty if the package lookup fails, so the About dialog still opens, with a blank
		// version.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		new AboutDialog(this, getString(R.string.app_name), version).show();
		return true;
	}

	private Runnable checkListRunnable = new Runnable() {
		public void run() {
			if (m_locator.list_change) {
				// The flag is cleared before the rebuild, so a change flagged during refreshList
				// leaves it true and is picked up on the next tick.
				m_locator.list_change = false;
				refreshList();
			}
			// Reposts itself every time; only removeCallbacks in onDestroy ends the loop.
			m_Handler.postDelayed(this, CHECK_LIST_DELAY);
		}
	};

	private void refreshList() {
		DeviceList.clear();
		CameraList.clear();
		m_adapter.clear();
		// Visits every slot of the locator's array and skips null slots and cameras whose UID is
		// empty. Because of the skips, list positions can differ from slot indexes.
		for (int i = 0; i < m_locator.m_camera_list.length; i++) {
			LocalCamera camera = m_locator.getIpcam(i);
			if (camera != null && camera.getUID().compareTo("") != 0) {
				CameraList.add(camera);
				DeviceList.add(new DeviceInfo(camera.getUUID(), camera.getUID()));
				m_adapter.add(camera.getUID() + "  " + camera.getAddress());
			}
		}
	}

	private View.OnClickListener btnSearchOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			m_locator.sendBroadcast(SEARCH_TRYING);
			// Rebuilds at once from what the locator already holds; replies to the new broadcast
			// arrive later through the poll.
			refreshList();
		}
	};

	private AdapterView.OnItemClickListener lstCamerasOnItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes CameraList because refreshList adds to CameraList and the adapter
			// in the same order.
			LocalCamera camera = CameraList.get(position);
			Intent intent = new Intent(MainActivity.this, DeviceInfoActivity.class);
			intent.putExtra("dev_uuid", camera.getUUID());
			intent.putExtra("dev_uid", camera.getUID());
			intent.putExtra("firmware_version", camera.getVersion());
			intent.putExtra("ip", camera.getAddress());
			intent.putExtra("mac", camera.geMac());
			intent.putExtra("sensor", camera.getSensor());
			startActivity(intent);
		}
	};
}
