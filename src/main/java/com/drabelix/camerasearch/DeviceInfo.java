package com.drabelix.camerasearch;

/**
 * Identifies a listed device by the UUID and UID of the LocalCamera it was made from.
 */
public class DeviceInfo {
	public String UUID;
	public String UID;

	/**
	 * Both values are stored as given, with no check for null or empty.
	 */
	public DeviceInfo(String uuid, String uid) {
		UUID = uuid;
		UID = uid;
	}
}
