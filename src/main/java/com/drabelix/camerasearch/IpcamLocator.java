/*
 * Finds cameras on the local Wi-Fi by UDP broadcast and collects their command replies. The
 * constructor starts a poll thread that binds the send (10000, broadcast), receive (9999) and
 * command (9998) sockets, starting a listener thread after each of the last two. It then
 * broadcasts a query once a second while m_trying is above zero. waitResponse fills m_camera_list
 * from discovery replies, and waitCmdResponse writes the public status fields. onStop sets m_quit
 * and waits for the poll thread, which closes all three sockets on exit.
 */
package com.drabelix.camerasearch;

import android.app.Activity;
import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;

public class  IpcamLocator {
	private String m_serialno;

	private DatagramSocket m_sendsock = null;
	private DatagramSocket m_recvsock = null;
	private DatagramSocket m_cmdsock = null;

	private Activity mContext;
	private Thread m_pollthread;
	/**
	 * Remaining broadcast rounds; set by sendBroadcast and decremented by the poll thread after
	 * each poll.
	 */
	private int m_trying;
	/**
	 * Volatile so every worker loop sees the write made by onStop.
	 */
	private volatile boolean m_quit;

	/**
	 * Each of these three starts at -1 until a matching command reply arrives; view_num becomes
	 * 100 when the reply says E.
	 */
	public int view_num;             //随机码
	public int lighe_one_status;     //闪一下状态
	public int lighe_one_step;       //灯光调节
	
	/**
	 * Set to true here when a camera is added or a known camera's IP changes; nothing in this
	 * class clears it.
	 */
	public boolean list_change;
	/**
	 * Fixed at 100 slots; a null slot or one holding an empty UID counts as free.
	 */
	public LocalCamera[] m_camera_list;//设备列表

	IpcamLocator(Activity context, String serialno) { 
		view_num = -1; 
		lighe_one_status = -1;
		lighe_one_step = -1;
		list_change = false;
		m_trying = 0;
		mContext = context;
		m_serialno = serialno;
		m_quit = false;
		m_camera_list = new LocalCamera[100];

		for (int i = 0; i < m_camera_list.length; i++) {
			m_camera_list[i] = null;
		}

		m_pollthread = new Thread() {    //搜索线程
			@Override
			public void run() {
				while (m_quit == false) {  //发送连接
					try {
						// A BindException retries at once without sleeping; any other
						// SocketException waits 1 s before retrying.
						if (m_sendsock == null) {   
							try {
								m_sendsock = new DatagramSocket(10000);
								m_sendsock.setBroadcast(true);
							} catch (BindException e) {
								Log.d("init", "bind fail");
								m_sendsock = null;

								continue;
							}
						}
					} catch (SocketException e1) {
						e1.printStackTrace();

						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						continue;
					}

					break;
				}

				while (m_quit == false) {  //接收线程
					try {
						if (m_recvsock == null) {  
							try {
								m_recvsock = new DatagramSocket(9999); 
							} catch (BindException e) {
								Log.d("init", "bind fail");
								m_recvsock = null;

								continue;
							}
						}
					} catch (SocketException e1) {
						e1.printStackTrace();

						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}

						continue;
					}
					break;
				}

				// Starts only after the receive socket is bound, so waitResponse always has a
				// socket to read.
				new Thread() {
					public void run() {
						while (m_quit == false) {
							try {
								waitResponse();  //等待唯一识别码
							} catch (SocketException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();

				while (m_quit == false) {
					try {
						if (m_cmdsock == null) {
							try {
								m_cmdsock = new DatagramSocket(9998);
							} catch (BindException e) {
								Log.d("init", "bind fail");
								m_cmdsock = null;

								continue;
							}
						}
					} catch (SocketException e1) {
						e1.printStackTrace();

						try {
							Thread.sleep(1000);
						} catch (InterruptedException ex) {
							ex.printStackTrace();
						}

						continue;
					}
					break;
				}

				new Thread() {
					public void run() {
						while (m_quit == false) {
							try {
								waitCmdResponse();
							} catch (SocketException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}.start();

				// Because each poll also sleeps 100 ms, sendBroadcast(3) gives three queries about
				// 1.1 s apart.
				while(m_quit == false){
					if(m_trying>0){
						poll();

						m_trying--;
					}

					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Closing the sockets makes the blocked receive calls fail, so the listener
				// threads return and then see m_quit.
				if(m_sendsock!=null) {
					m_sendsock.close();
				}
				if(m_recvsock!=null) {
					m_recvsock.close();
				}
				if(m_cmdsock!=null) {
					m_cmdsock.close();
				}
			}
		};

		m_pollthread.start();  //开始搜索
	}

	byte[] getBroadcastAddress() throws IOException {
		WifiManager wifi = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifi.getDhcpInfo();

		int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
		byte[] quads = new byte[4];
		for (int k = 0; k < 4; k++)
		  quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
		return quads;
	}


	/**
	 * Blocks the caller until the poll thread has closed the sockets, then waits 200 ms more for
	 * the listener threads.
	 */
	void onStop() {
		m_quit = true;

		try {
			m_pollthread.join();
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the list first, so cameras reappear only after they answer the new queries.
	 */
	void sendBroadcast(int trying) {
		for (int i = 0; i < m_camera_list.length; i++) {
			m_camera_list[i] = null;
		}

		m_trying = trying;
	}

	int getCurrentTrying() {
		return m_trying;
	}

	void setSerialno(String ser) {
		m_serialno = ser;
	}

	
	protected void grabIPFromPortal() {
		try {
			URL url = new URL(String.format(
					"http://portal.vendor.example/getconfig?serialno=%s",
					m_serialno));
			DataInputStream in = new DataInputStream(url.openStream());

			// Reads the first line, expected as a dotted IP followed by ':' and more fields.
			String[] list = in.readLine().split(":");
			if (list.length >= 2) {
				byte[] ip = new byte[4];
				byte[] mac = new byte[6];
				String[] ips = list[0].split("\\.");
				if (ips.length >= 4) {
					ip[0] = (byte) Integer.parseInt(ips[0]);
					ip[1] = (byte) Integer.parseInt(ips[1]);
					ip[2] = (byte) Integer.parseInt(ips[2]);
					ip[3] = (byte) Integer.parseInt(ips[3]);
					// The serial must start with 12 hex digits; "0A1B2C3D4E5F" gives bytes 0x0A
					// through 0x5F.
					mac[0] = (byte) Integer.parseInt(m_serialno.substring(0, 2), 16);
					mac[1] = (byte) Integer.parseInt(m_serialno.substring(2, 4), 16);
					mac[2] = (byte) Integer.parseInt(m_serialno.substring(4, 6), 16);
					mac[3] = (byte) Integer.parseInt(m_serialno.substring(6, 8), 16);
					mac[4] = (byte) Integer.parseInt(m_serialno.substring(8, 10), 16);
					mac[5] = (byte) Integer.parseInt(m_serialno.substring(10, 12), 16);
				}
			}
		} catch(MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one query to the subnet broadcast address on port 10000; a failure to get the address
	 * skips this round.
	 */
	private void poll() {
		byte[] data = new byte[255];
		byte[] ip;
		try {
			ip = getBroadcastAddress();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}

		    data[0] = 'T';
		    data[1] = 'F';
		    data[2] = 'T';
		    data[3] = 'E';
		    data[4] = 'C';
		    data[5] = 'H';
		    data[6] = 'Q';
		    data[7] = 'U';
		    data[8] = 'E';
		    data[9] = 'R';
		    data[10] = 'Y';
		    data[11] = ',';
		    data[12] = '0';
		    data[13] = 0;
		    

		try {
			InetAddress addr = InetAddress.getByAddress(ip);     //获取IP地址
			// Length 14 covers the ASCII query text, the comma, '0' and the trailing zero byte at
			// index 13.
			DatagramPacket m_pollpacket = new DatagramPacket(data, 14, addr,10000);
			m_sendsock.send(m_pollpacket);
		

			Thread.sleep(100);
			
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void waitResponse() throws IOException, SocketException {
		byte[] buf = new byte[1024];

		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			// Blocks until a datagram arrives; any failure, including the socket being closed by
			// onStop, returns quietly.
			m_recvsock.receive(packet);    //接收处理过程
		} catch (Exception e) {
			return;
		}

		byte[] data = packet.getData();
		String[] separated = (new String(data, 0, packet.getLength())).split(","); //IP.MAC

		// Needs at least 12 comma-separated fields: 2 MAC, 3 "ip:...", 9 version, 10 UID, 11
		// sensor.
		if(separated.length>=12){
			String version = separated[9]; //version
			String uid = separated[10];
			
			String mac = separated[2];
			String[] separated2 = separated[3].split(":");
			if (separated2.length < 2)
				return;
			String ip = separated2[0];
			String sensor = separated[11];
			
			int i;
			// An existing entry with the same UID is updated in place, and list_change is raised
			// only when its IP differs.
			for (i = 0; i < m_camera_list.length; i++) {
				LocalCamera camera = m_camera_list[i]; // sendBroadcast may clear the slot meanwhile
				if(camera!=null){
					String list_uid = camera.getUID();
					String list_ip = camera.getAddress();
					if(list_uid.compareTo(uid)==0){
						camera.update(uid,version,mac,ip,sensor);
						if(list_ip.compareTo(ip)!=0)
							list_change = true;
						break;
					}
				}
			}
			// If no UID matched, the reply fills the first free slot; with all 100 slots taken it
			// is dropped.
			if (i == m_camera_list.length) {
				for (i = 0; i < m_camera_list.length; i++) {
					LocalCamera camera = m_camera_list[i];
					if (camera == null || camera.getUID().compareTo("") == 0){
						m_camera_list[i] = new LocalCamera(uid,version,mac,ip,sensor);
						list_change = true;
						return;
					}
				}
			}
		}
	}

	//处理命令反馈
	private void waitCmdResponse() throws IOException, SocketException {
		byte[] buf = new byte[1024];
		DatagramPacket packet = new DatagramPacket(buf, buf.length);
		try {
			m_cmdsock.receive(packet);
		} catch (Exception e) {
			return;
		}

		byte[] data = packet.getData();
		// Only replies of exactly three space-separated tokens are handled, e.g. "#L O" plus a
		// third token.
		String[] separated = (new String(data, 0, packet.getLength())).split(" ");  //#L O\0\0\0\0
		
		if(separated.length==3){
			
			String cmd1 = separated[0];   //#E,#S,#L,#V
			String cmd2 = separated[1];   //E,3,1,2,4,#,ON,OFF;
			String cmd3 = separated[2];
			
			if( cmd1.equalsIgnoreCase("#L")){//灯光闪一下反馈
				// Any third token starting with "O" gives 1; anything else gives 0.
				if(cmd3.startsWith("O"))
					lighe_one_status = 1;  //on
				else
					lighe_one_status = 0;  //off
			}
			else if(cmd1.equalsIgnoreCase("#S")){
				// Only the first character counts, e.g. "3\0\0" gives 3; an empty or non-digit
				// token gives 0.
				String cmd4 = cmd3.isEmpty() ? "" : cmd3.substring(0,1);
				int light_step_temp = 0;
				try{
					light_step_temp = Integer.valueOf(cmd4);      //是里step变化
				}catch(NumberFormatException e){
					light_step_temp = 0;
				}
				lighe_one_step = light_step_temp;
			}
			else if(cmd1.equalsIgnoreCase("#E")){
				// "E" maps to 100, a number maps to itself, and anything else maps to -1; #V below
				// follows the same rule.
				if(cmd2.equalsIgnoreCase("E")){
					view_num = 100; //一个不存在的大数
				}
				else{
					int view_num_temp = -1;
					try{
						view_num_temp = Integer.valueOf(cmd2);
					}catch(NumberFormatException e){
						view_num_temp = -1;
					}
					view_num = view_num_temp;
				}
			}
			else if(cmd1.equalsIgnoreCase("#V")){
				if(cmd2.equalsIgnoreCase("E")){
					view_num = 100; //一个不存在的大数
				}
				else{
					int view_num_temp = -1;
					try{
						view_num_temp = Integer.valueOf(cmd2);
					}catch(NumberFormatException e){
						view_num_temp = -1;
					}
					view_num = view_num_temp;
				}
			}
		}
	}

	/**
	 * Counts occupied slots anywhere in the array, so getIpcam(i) may still return null for some i
	 * below this count.
	 */
	int getLength() {
		int len = 0;

		for (int i = 0; i < m_camera_list.length; i++) {
			if (m_camera_list[i] != null && m_camera_list[i].getUID().compareTo("")!=0) {
				len++;
			}
		}

		return len;
	}

	LocalCamera getIpcam(int i) {
		// Reads slot i directly; i must lie in 0..99 and the slot may be null.
		return m_camera_list[i];
	}

	LocalCamera getIpcam(String uid) {
		for (int i = 0; i < m_camera_list.length; i++) {
			// Exact UID match; returns null when none is found.
			if (m_camera_list[i] != null && m_camera_list[i].getUID().compareTo(uid) == 0)
				return m_camera_list[i];
		}

		return null;
	}
}
