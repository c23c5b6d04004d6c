/*
 * Shows the details of one camera picked by the caller's extras, fills them in as the camera
 * answers config queries, and lets the user fetch a firmware list and image from a server and then
 * upload the image to the camera. onStart launches clockThread, which sends an HttpGetTool request
 * for each m_tag_list entry not yet answered. ResultStateReceiver gets the answers as broadcasts,
 * marks the entries answered, stores the values and posts MSG_DISPLAY_FIELD to m_Handler. The
 * model value enables the check button, which starts a chain: DownloadFileFromURL fetches the
 * list, MSG_FINISHED_LIST offers the image, and a second download posts MSG_FINISHED_FIRMWARE.
 * Upgrade sends FirmwareTargetFile with HttpMultipartPost; nVersion, FirmwareName and
 * FirmwareTargetFile are shared by these main-thread steps.
 */
package com.drabelix.camerasearch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class DeviceInfoActivity extends Activity {
	/**
	 * Both are found in the MainActivity lists by matching UUID and UID case-insensitively, and
	 * stay null when no entry matches.
	 */
	private LocalCamera mCamera = null;
	private DeviceInfo mDevice = null;
	/**
	 * These fields start empty and are copied to the views on each MSG_DISPLAY_FIELD. mModal is
	 * also the prefix of the firmware list file name.
	 */
	private String mNickName = "";
	private String mMac = "";
	private String mFirmwareVersion = "";
	private String mSensor = "";
	private String devUID = "";
	private String mModal = "";
	private AlertDialog wait_dlg = null;
	private ResultStateReceiver resultStateReceiver;
	private IntentFilter filter;
	/**
	 * Holds the queries that clockThread repeats until each is answered; updateTagList sets getTag
	 * once a matching reply arrives.
	 */
	public TagInfo[] m_tag_list;

	/**
	 * Volatile because onPause writes it on the main thread while clockThread reads and rewrites
	 * it on its own thread.
	 */
	private volatile boolean start_clock_thread = true;
	private TextView txtDeviceName;
	private TextView txtMacAddress;
	private TextView txtVersion;
	private TextView txtUID;
	private Button btnOK = null;
	private Button btnCancel = null;
	private Button btnCheckFirmware = null;
	private Button btnUpgradeFirmware = null;
	private TextView txtSensor;
	private TextView txtAppVersion;

	/**
	 * These codes also pass through DownloadFileFromURL as its third string parameter and are
	 * parsed back in onPostExecute to pick the handler case.
	 */
	private final static int MSG_DISPLAY_FIELD = 0;
	private final static int MSG_FINISHED_FIRMWARE = 1;
	private final static int MSG_FINISHED_LIST = 2;
	private static String firmware_server = "http://www.examplevendor.example/Firmware/";
	private static String remote_file = "IPCAM-1.0-VMI113-1411.bin";
	/**
	 * Appended to the model name, so a model "X" gives the list file "X_FIRMWARE.txt", both on the
	 * server and in the local folder.
	 */
	private static String remote_fwlist = "_FIRMWARE.txt";
	private static String local_file_url = "/sdcard/IPCAM-1.0-VMI113-1411.dat";
	private String FirmwareListTargetFile;
	private String FirmwareName;
	/**
	 * Path of the image to upload; it stays null until CheckLocalFirmware finds an image or the
	 * download dialog sets it.
	 */
	private String FirmwareTargetFile;
	private File FirmwareTargetFolder;
	private Handler m_Handler;
	private ProgressDialog pDialog;
	private String mIP;
	/**
	 * Version of the image on disk, or of the one being downloaded; 0 until a version is parsed.
	 */
	private int nVersion;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setTitle(this.getText(R.string.txtDeviceInformation));
		setContentView(R.layout.device_information);

		String devUUID;
		// The dev_uuid and dev_uid extras are needed, since both values are dereferenced by the
		// matching loops below.
		Bundle bunde = this.getIntent().getExtras();
		devUUID = bunde.getString("dev_uuid");
		devUID = bunde.getString("dev_uid");
		mFirmwareVersion = bunde.getString("firmware_version");
		mIP = bunde.getString("ip");
		mMac = bunde.getString("mac");
		mSensor = bunde.getString("sensor");

		// Two queries: the model from a config file on the camera, and SSID1, which is shown as
		// the device name.
		m_tag_list = new TagInfo[2];
		for (int i = 0; i < m_tag_list.length; i++) {
			m_tag_list[i] = null;
		}
		m_tag_list[0] = new TagInfo("GetFileCfg", "/etc_ro/product.cfg", "MODAL");
		m_tag_list[1] = new TagInfo("GetCfg", "", "SSID1");

		for (DeviceInfo device : MainActivity.DeviceList) {
			if (devUUID.equalsIgnoreCase(device.UUID) && devUID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}

		for (LocalCamera camera : MainActivity.CameraList) {
			if (devUUID.equalsIgnoreCase(camera.getUUID()) && devUID.equalsIgnoreCase(camera.getUID()))	{
				mCamera = camera;
				break;
			}
		}

		// The root folder is made first because mkdir creates only the last path element. Failures
		// are ignored, so later file reads and writes in the folder may fail instead.
		File rootFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/ExampleVendor/");
		FirmwareTargetFolder = new File(rootFolder.getAbsolutePath() + "/" + "Firmware");
		if (!rootFolder.exists()) {
			try {
				rootFolder.mkdir();
			} catch (SecurityException x) {
			}
                }
                
		if(!FirmwareTargetFolder.exists()) {
                        try {
                                FirmwareTargetFolder.mkdir();
                        } catch(SecurityException x) {
                        }
                }

		// The action is this class's name, the same string clockThread hands to HttpGetTool, so
		// the camera replies reach this receiver. It is unregistered in onDestroy.
		filter = new IntentFilter();
		filter.addAction(DeviceInfoActivity.class.getName());
		resultStateReceiver = new ResultStateReceiver();
		registerReceiver(resultStateReceiver, filter);

		btnOK = findViewById(R.id.btnOK);
		btnCheckFirmware = findViewById(R.id.btnCheckFirmware);
		btnUpgradeFirmware = findViewById(R.id.btnUpgradeFirmware);
		// Check stays disabled until the model arrives, since the list name depends on it; upgrade
		// stays disabled until an image file is known.
		btnCheckFirmware.setEnabled(false);
		btnUpgradeFirmware.setEnabled(false);
		txtDeviceName = findViewById(R.id.txtDeviceName);
		txtAppVersion = findViewById(R.id.txtAppVersion);
		txtSensor = findViewById(R.id.txtSensorType);
		txtMacAddress = findViewById(R.id.txtMac);
		txtVersion = findViewById(R.id.txtFWVersion);
		txtUID = findViewById(R.id.txtUIDNumber);

		// Created on the main thread, so every case may touch views and show dialogs.
		m_Handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_DISPLAY_FIELD: {
						txtDeviceName.setText(mNickName);
						txtMacAddress.setText(mMac);
						txtVersion.setText(mFirmwareVersion);
						txtSensor.setText(mSensor);
						txtUID.setText(devUID);
						txtAppVersion.setText(mModal);
						break;
					}
					// Reached after the image download finishes; nVersion was set to the server
					// version in the dialog click that started the download.
					case MSG_FINISHED_FIRMWARE: {
						AlertDialog.Builder dlg = new AlertDialog.Builder(DeviceInfoActivity.this);
						dlg.setIcon(android.R.drawable.ic_dialog_alert);
						dlg.setTitle(getText(R.string.tips_warning));
						dlg.setMessage("You can Upgrade Firmware ver " + nVersion + " by press \"Upgrade Firmware\" button");
						btnUpgradeFirmware.setEnabled(true);
						btnUpgradeFirmware.setText(getText(R.string.txtUpgradeFirmware) + " (ver-" + nVersion + ")");
						dlg.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dlg.show();
						break;
					}
					// Reads only the first line of the list file, which names the image. For a
					// line "A-B-C-123.bin", splitting on '-' gives four parts, and splitting
					// "123.bin" on '.' gives "123" and "bin", so the server version is 123.
					case MSG_FINISHED_LIST: {
						try {
							File file = new File(FirmwareTargetFolder, mModal + remote_fwlist);
							BufferedReader br = new BufferedReader(new FileReader(file));
							String line;
							int nVersion_temp;
							if ((line = br.readLine()) != null) {
								String deliminer = "-";
								String[] split = TextUtils.split(line, deliminer);
								if(split.length == 4)  {
									deliminer = "\\.";
									split = TextUtils.split(split[3], deliminer);
									if (split.length == 2) {
										System.out.println(split[0]);
										// Sets nVersion to the version of an image already on
										// disk, if the named file exists; otherwise nVersion keeps
										// its earlier value, so the comparison below is against
										// that.
										CheckLocalFirmware();
										try {
											nVersion_temp = Integer.valueOf(split[0]);
											// A download is offered only when the server version
											// is equal or newer; an older server version shows
											// nothing.
											if (nVersion_temp >= nVersion) {
												AlertDialog.Builder dlg = new AlertDialog.Builder(DeviceInfoActivity.this);
												dlg.setIcon(android.R.drawable.ic_dialog_alert);
												dlg.setTitle(getText(R.string.tips_warning));
												if (nVersion_temp > nVersion) {
													dlg.setMessage("There is a new Firmware ver " + nVersion_temp + " on server.  Do you want to download it?");
												} else {
													dlg.setMessage("Same version ver " + nVersion_temp + " on server.  Download it again?");
												}
												// Upload stays possible only while an earlier image
												// file is still on disk.
												btnUpgradeFirmware.setEnabled(FirmwareTargetFile != null && new File(FirmwareTargetFile).exists());
												btnUpgradeFirmware.setText(getText(R.string.txtUpgradeFirmware) + " ( ver- " + nVersion + " )");
												// Final copies so the click listener below can read
												// them.
												final int nVersion_temp_inside = nVersion_temp;
												final String line_inside = line;
												// Only on OK are the server name and version
												// committed to the shared fields, and the image is
												// downloaded; success then posts
												// MSG_FINISHED_FIRMWARE.
												dlg.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														String fw_URL;
														FirmwareName = line_inside;
														nVersion = nVersion_temp_inside;
														fw_URL = firmware_server + FirmwareName;
														FirmwareTargetFile = FirmwareTargetFolder + "/" + FirmwareName;
														new DownloadFileFromURL().execute(fw_URL, FirmwareTargetFile, Integer.toString(MSG_FINISHED_FIRMWARE));
													}
												});
												dlg.setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {

													}
												});
												dlg.show();
											}
										} catch (NumberFormatException nfe) {
										}
									}
								}
							}
							br.close();
						}
						catch (IOException e) {
							e.printStackTrace();
							System.out.println("hello");
						}
						break;
					}
				}
			}
		};

		btnOK.setOnClickListener(btnOKOnClickListener);
		btnCheckFirmware.setOnClickListener(btnCheckFirmwareOnClickListener);
		btnUpgradeFirmware.setOnClickListener(btnUpgradeFirmwareOnClickListener);
	} // OnCreate

	@Override
	protected void onPause() {
		super.onPause();
		// Clearing the flag ends clockThread at the end of its current pass; onStart starts a
		// fresh thread, which sets the flag again.
		start_clock_thread = false;
	} // onPause

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(resultStateReceiver);
	} // onDestroy

	@Override
	protected void onStart() {
		super.onStart();
		// A new polling thread is started on every start, so each return to the screen repeats any
		// unanswered queries.
		new Thread(new clockThread()).start();
	} // onStart

	@Override
	protected void onStop() {
		super.onStop();
	} // onStop

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(true);
		}
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			quit(false);
		}
	};

	private View.OnClickListener btnCheckFirmwareOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// mModal is known here, because this button is enabled only after the MODAL reply.
			FirmwareListTargetFile = FirmwareTargetFolder + "/" + mModal + remote_fwlist;
			String remote_fwlist_url = firmware_server + mModal + remote_fwlist;
			new DownloadFileFromURL().execute(remote_fwlist_url, FirmwareListTargetFile, Integer.toString(MSG_FINISHED_LIST));
                }
	};

	private View.OnClickListener btnUpgradeFirmwareOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Argument order is IP, file path, user, password, matching how
			// HttpMultipartPost.doInBackground reads its parameters.
			new HttpMultipartPost().execute(mIP, FirmwareTargetFile, "admin", "88888888");
		}
	};

        /**
         * Returns true when the list file names an image that is on disk and whose version parses.
         * In that case it sets nVersion, FirmwareName and FirmwareTargetFile and enables the
         * upgrade button. A missing list file raises FileNotFoundException, which is caught, so it
         * returns false.
         */
        private boolean CheckLocalFirmware()
        {
		boolean find_firmware = false;
		try {
			File file = new File(FirmwareTargetFolder, mModal+remote_fwlist);
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			if ((line = br.readLine()) != null) {
				// The version number sits after the third '-' and before the '.'
				String deliminer = "-";
				String[] split = TextUtils.split(line, deliminer);
				if (split.length == 4) {
					deliminer = "\\.";
					split = TextUtils.split(split[3], deliminer);
					// Only a firmware image that was downloaded beside the list counts as local.
					if (split.length == 2 && new File(FirmwareTargetFolder, line).exists()) {
						System.out.println(split[0]);
						try {
							nVersion = Integer.valueOf(split[0]);
							btnUpgradeFirmware.setEnabled(true);
							btnUpgradeFirmware.setText(getText(R.string.txtUpgradeFirmware) + " (ver-" + nVersion + ")");
							FirmwareName = line;
							FirmwareTargetFile = FirmwareTargetFolder + "/" + FirmwareName;
							find_firmware = true;
						} catch (NumberFormatException nfe) {
							// A version that does not parse resets nVersion to 0, so any server
							// version counts as equal or newer.
							nVersion = 0;
						}
					}
				}
			}
			br.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			System.out.println("hello");
		}
		return find_firmware;
	}
  
	/**
	 * Back sets the canceled result and finishes before the key still goes on to the default
	 * handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			this.quit(false);
			break;
		}
			return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both branches return an empty intent; only the result code tells the caller which button
	 * ended the screen.
	 */
	private void quit(boolean isPressOK) {
			if (isPressOK) {
					Intent intent = new Intent();
					this.setResult(RESULT_OK, intent);
					this.finish();
			} else {
					Intent intent = new Intent();
					this.setResult(RESULT_CANCELED, intent);
					this.finish();
			}
	}

	/**
	 * Marks every unanswered entry whose cgi and tag both match. It relies on all entries being
	 * non-null, which onCreate ensures.
	 */
	private void updateTagList(String cgi, String tag) {
		for(int i = 0; i < m_tag_list.length; i++) {
			if (m_tag_list[i].getTag == false && m_tag_list[i].cgi.equals(cgi) && m_tag_list[i].tag.equals(tag)) {
					m_tag_list[i].getTag = true;
			}
		}
	} // updateTagList

	/**
	 * Runs on the main thread, so it can enable buttons directly. The cgi and tag extras must be
	 * present, since both are compared with equals.
	 */
	private class ResultStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cgi = intent.getStringExtra("cgi");
			String tag = intent.getStringExtra("tag");
			String tagvalue = intent.getStringExtra("tagvalue");

			updateTagList(cgi, tag);

			if (cgi.equals("GetFileCfg")) {
				if (tag.equals("MODAL")) {
					mModal = tagvalue;
					btnCheckFirmware.setEnabled(true);
					// An image downloaded in an earlier session for this model can be offered for
					// upgrade without checking the server again.
					CheckLocalFirmware();
				}
				Message msg = m_Handler.obtainMessage();
				msg.what = MSG_DISPLAY_FIELD;
				m_Handler.sendMessage(msg);
			} else if (cgi.equals("GetCfg")) {
				if (tag.equals("SSID1")) {
					mNickName = tagvalue;
                                }
				Message msg = m_Handler.obtainMessage();
		                msg.what = MSG_DISPLAY_FIELD;
                		m_Handler.sendMessage(msg);

			}
		}
	}
 
	/**
	 * Takes a URL, a local path and a message code as a string. It returns the local path on
	 * success or null on failure, and only success notifies m_Handler.
	 */
	class DownloadFileFromURL extends AsyncTask<String, String, String> {
		private String local_file;
		private String download_type;

		/**
		* Before starting background thread Show Progress Bar Dialog
		* */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is a field of the activity, so a second download started before the first
			// ends replaces the dialog the first one dismisses.
			pDialog = new ProgressDialog(DeviceInfoActivity.this);
			pDialog.setMessage("Downloading file. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setMax(100);
			pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pDialog.setCancelable(true);
			pDialog.show();
		}
	 
	       /**
		* Downloading file in background thread
		* */
		@Override
	   protected String doInBackground(String... f_url) {
	       int count;
	       try {
		       URL url = new URL(f_url[0]);
			String local_file = f_url[1];
		       download_type = f_url[2];

		       URLConnection conection = url.openConnection();
		       conection.connect();
		// this will be useful so that you can show a tipical 0-100% progress bar
		       int lenghtOfFile = conection.getContentLength();
	 
		// download the file
		       InputStream input = new BufferedInputStream(url.openStream(), 8192);
		       OutputStream output = new FileOutputStream(local_file);
		       // The path is recorded only after the output file is opened, so a failure before
		       // that deletes nothing.
		       this.local_file = local_file;
	 
		       // Copies in 1024-byte chunks, publishing progress after each read and before the
		       // write.
		       byte data[] = new byte[1024];
	 
		       long total = 0;
	 
		       while ((count = input.read(data)) != -1) {
			       total += count;
			// publishing the progress....
			// After this onProgressUpdate will be called
			       publishProgress("" + (int)((total*100)/lenghtOfFile));
	 
			// writing data to file
			       output.write(data, 0, count);
		       }
	 
		// flushing output
		       output.flush();
	 
		// closing streams
		       output.close();
		       input.close();
		       return local_file;
	 
		} catch (Exception e) {
			Log.e("Error: ", e.getMessage());
			// A partly written file is not kept as if it were downloaded.
			if (this.local_file != null) new File(this.local_file).delete();
	       }
	       return null;
	   }
	 
	   /**
	    * Updating progress bar
	    * */
	   protected void onProgressUpdate(String... progress) {
	       // setting progress percentage
		pDialog.setProgress(Integer.parseInt(progress[0]));
	}
	 
	   /**
	    * After completing background task Dismiss the progress dialog
	    * **/
	   @Override
	    protected void onPostExecute(String file_url) {
		// dismiss the dialog after the file was downloaded
		pDialog.dismiss();
		// On failure the handler is not told, so no follow-up dialog appears.
		if (file_url == null) {
			Toast.makeText(DeviceInfoActivity.this, "Download failed", Toast.LENGTH_LONG).show();
			return;
		}

		Message msg = m_Handler.obtainMessage();
		// Turns the code passed in as a string back into the message code, choosing between the
		// list case and the image case.
		msg.what = Integer.valueOf(download_type);
		m_Handler.sendMessage(msg);
	    }
	}

	/**
	 * Each pass clears start_clock_thread and sets it again only when a request is sent, so the
	 * first pass that finds every tag answered ends the loop. Requests are sent 250 ms apart, with
	 * a 1 s pause between passes; an interrupt is only printed and the loop goes on.
	 */
	class clockThread implements Runnable {
		@Override
		public void run() {
			HttpGetTool httpGetTool;

			// Set at the start so a thread started after onPause still runs.
			start_clock_thread = true;
			while (!Thread.currentThread().isInterrupted() && start_clock_thread) {
			
				try {
					start_clock_thread = false;
					for(int i = 0; i < m_tag_list.length; i++) {
						if (!m_tag_list[i].getTag) {
							httpGetTool = new HttpGetTool(DeviceInfoActivity.this, DeviceInfoActivity.class.getName());
							httpGetTool.execute(mIP, m_tag_list[i].cgi, m_tag_list[i].tagfile, m_tag_list[i].tag);
							start_clock_thread = true;
						}
						Thread.sleep(250);
					}
				Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
 
	/**
	 * Takes the camera IP, the image path, a user and a password. It posts the image as a
	 * multipart body to the camera's upload CGI with a Basic auth header, and returns the response
	 * body on HTTP 200, otherwise null.
	 */
	private class HttpMultipartPost extends AsyncTask<String, String, String> {

		ProgressDialog pd;
		long totalSize;

		@Override
		protected void onPreExecute() {
			pd = new ProgressDialog(DeviceInfoActivity.this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMessage("Uploading Firmware...");
			pd.setCancelable(false);
			pd.show();
		}

		@Override
		protected String doInBackground(String... params) {
			String fw_ip = params[0];
			String fw_name = params[1];
			String fw_user = params[2];
			String fw_passwd = params[3];
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext httpContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost("http://"+fw_ip+"/cgi-bin/upload.cgi");

			try {
			       CustomMultiPartEntity multipartContent = new CustomMultiPartEntity(
			                HttpMultipartMode.BROWSER_COMPATIBLE,
			                new CustomMultiPartEntity.ProgressListener() {

			                    @Override
			                    public void transferred(long num) {
			                        // Percent of the body sent: 512 of 1024 bytes gives 50.
			                        // totalSize is set before execute, so it is known when the
			                        // callbacks run.
			                        publishProgress(""+(int) ((num / (float) totalSize) * 100));
			                    }
			                });

			        List<NameValuePair> mParams = new ArrayList<NameValuePair>();
			        mParams.add(new BasicNameValuePair("username", fw_user));
			        mParams.add(new BasicNameValuePair("password", fw_passwd));

			        // Adding auth headers
			        String credentials = fw_user + ":" + fw_passwd;
			        // NO_WRAP keeps the encoded value on one line, which a header value needs.
			        String base64EncodedCredentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
			        httpPost.setHeader("Authorization", base64EncodedCredentials);

			        // We use FileBody to transfer the firmware file
			        multipartContent.addPart("filename", new FileBody(new File(fw_name)));

			        // Measured after the file part is added, so it covers the whole body that the
			        // percentages refer to.
			        totalSize = multipartContent.getContentLength();
			        // Send it
			        httpPost.setEntity(multipartContent);
			        HttpResponse response = httpClient.execute(httpPost, httpContext);
			        String serverResponse = EntityUtils.toString(response.getEntity());
			        Log.i("Responese %s", serverResponse);
			        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) return serverResponse;

			} catch (Exception e) {
				System.out.println(e);
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			pd.setProgress(Integer.parseInt(progress[0]));
			System.out.println(progress[0]);
			// At "100" the whole body has been sent. The progress dialog is replaced by a wait
			// dialog, which stays until the camera answers.
			if (progress[0].equals("100")) {
				pd.dismiss();
				AlertDialog.Builder builder = new AlertDialog.Builder(DeviceInfoActivity.this);
				builder.setTitle(getText(R.string.tipReminder));
				builder.setMessage(getText(R.string.dlgPleaseWait));
				builder.setCancelable(false);
				wait_dlg = builder.create();
				wait_dlg.show();
			}
		}

		@Override
		protected void onPostExecute(String serverResponse) {
			pd.dismiss();
			// wait_dlg is null when progress never reached 100. If it is not null, it still holds
			// the dialog shown by an earlier upload.
			if (wait_dlg != null) wait_dlg.dismiss();
			// Only failure shows a message; on success the dialogs just close.
			if (serverResponse == null) Toast.makeText(DeviceInfoActivity.this, "Upgrade failed", Toast.LENGTH_LONG).show();
		}

	}

} // Class DeviceInfoActivity
