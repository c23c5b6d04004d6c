/*
 * Holds the fields one camera reported during discovery. update overwrites them in place, while
 * mUUID is drawn at random once per instance and kept.
 */
package com.drabelix.camerasearch;

import java.util.UUID;

public class LocalCamera  {
	private String mVersion = "";
	private String mUID = "";
	private String mMac = "";
	
	private String mip = "";
	private String msensor = "";
	private UUID mUUID;
	
	public LocalCamera(String uid, String version,String mac,String ip,String sensor){
		super();
		
		mUUID = UUID.randomUUID();
		this.mVersion = version;
		this.mUID = uid;
		this.mMac = mac;
		this.mip = ip;
		// A sensor field starting with "1" gives "60HZ"; anything else, including "", gives
		// "50HZ".
		if(sensor.startsWith("1"))
			this.msensor = "60HZ";
		else
			this.msensor = "50HZ";
	}
	//本机列表刷新
	public void update(String uid, String version,String mac,String ip, String sensor){
		
		this.mVersion = version;
		this.mUID = uid;
		this.mMac = mac;
		
		this.mip = ip;
		
		if(sensor.startsWith("1"))
			this.msensor = "60HZ";
		else
			this.msensor = "50HZ";
	}
	
	/**
	 * Stable across update, but a camera found again after sendBroadcast gets a new instance and a
	 * new UUID.
	 */
	public String getUUID(){
		return mUUID.toString();
	}
	//获取版本
	public String getVersion(){
		return mVersion;
	}
	//获取ID
	public String getUID(){
		return mUID;
	}
	//获取IP地址
	public String getAddress(){
		return mip;
	}
	//获取MAC地址
	public String geMac(){
		return mMac;
	}
	//获取频率
	public String getSensor(){
		return msensor;
	}

}
