/*
 * Keeps the user's friend devices in a private app file and sorts known and discovered devices
 * into the lists the rest of the app shows. The constructor loads the friend list from disk. Each
 * add or delete rewrites the whole file and registers or removes an appDB listener for that
 * device. setDeviceOnlineStatus sets the online flag that getSortedDevices splits on. Non-friend
 * devices found by location and by IP are each replaced per update, then merged into one
 * deduplicated nearby list that excludes friends.
 */
package com.melrario.lightning;

import android.content.Context;
import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

class FriendManager {

    private Context context;
    private AppDB appDB;

    private static final String TAG = "FriendManager";

    private static final String FILENAME = "FSFRIENDS1";

    private static final String EMPTY_DEVICE_NAME_PLACEHOLDER = "Unknown";

    /**
     * The only list that is persisted. loadDeviceListFromDisk replaces it, and it keeps the order
     * of the file.
     */
    private ArrayList<Device> friendDevices;
	private ArrayList<Device> notFriendsNearby;
	private ArrayList<Device> devicesSameWiFi;

	/**
	 * Holds friends added through createDeviceAndAddAsFriend since the last resetForTransfer.
	 * Friends added by invitation are not recorded here.
	 */
	private ArrayList<Device> devicesAddedThisTransfer;

	/**
	 * Each source list is cleared and refilled on its own update, then merged into
	 * notFriendsNearby by createNotFriendsListNearby.
	 */
	private ArrayList<Device> notFriendsNearbyByLocation;
	private ArrayList<Device> notFriendsNearbyByIP;

	public FriendManager(Context context_, AppDB appDB_) {
		context = context_;
		appDB = appDB_;
		notFriendsNearby = new ArrayList<Device>();
		devicesSameWiFi = new ArrayList<Device>();
		notFriendsNearbyByLocation = new ArrayList<Device>();
		notFriendsNearbyByIP = new ArrayList<Device>();
		// The list must be loaded first, because later methods use friendDevices without a null
		// check.
		loadDeviceListFromDisk();
		resetForTransfer();
	}

	public void resetForTransfer() {
		devicesAddedThisTransfer = new ArrayList<Device>();
	}

	public ArrayList<Device> getDevicesAddedThisTransfer() {
		return devicesAddedThisTransfer;
	}

    public ArrayList<Device> getFriendDevices() {
		return friendDevices;
	}

	/**
	 * The file holds a big-endian int count followed by that many records of nine modified-UTF-8
	 * strings. If the file is missing, the list stays empty. If the file is truncated, the
	 * reader's RuntimeException is caught below, so the records read before the failure are kept.
	 */
	public void loadDeviceListFromDisk() {
		friendDevices = new ArrayList<Device>();
		try {
			File devicesFile = new File(context.getFilesDir() + "/" + FILENAME);
			if(devicesFile != null && devicesFile.exists()) {
				FileInputStream fis = new FileInputStream(devicesFile);
				DataInputStream dis = new DataInputStream(fis);
				try {
				int numFriends = dis.readInt();
				for(int i = 0; i < numFriends; i++) {
					readDeviceFromISAndAddToList(dis);
				}
				}
				finally {
				if(dis != null)
					dis.close();
				if(fis != null)
					fis.close();
				}
			}
		}
		catch(FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void readDeviceFromISAndAddToList(DataInputStream dis) {
		try {
			Device dd = new Device();
			dd.deviceID = dis.readUTF();
			dd.deviceName = dis.readUTF();
			dd.deviceToken = dis.readUTF();
            dd.deviceType = dis.readUTF();
			// skip the five reserved fields
			String future = dis.readUTF();
			future = dis.readUTF();
			future = dis.readUTF();
			future = dis.readUTF();
			future = dis.readUTF();
			// The device is added only after all nine strings are read, so a partly read record
			// never enters the list.
			friendDevices.add(dd);
		}
		catch(IOException ioe) {
			throw new RuntimeException(ioe);
		}
	}


	/**
	 * FileOutputStream truncates the file, so every save writes the full count and all records
	 * again, in the order the loader expects. Closing dout also closes fout.
	 */
	public void saveDeviceList() {
		if(friendDevices != null) {
			FileOutputStream fout = null;
			DataOutputStream dout = null;
			try {
				File devicesFile = new File(context.getFilesDir() + "/" + FILENAME);
				fout = new FileOutputStream(devicesFile);
				dout = new DataOutputStream(fout);
				int numDevices = friendDevices.size();
				dout.writeInt(numDevices);
				for(int i = 0; i < numDevices; i++) {
					Device dd = friendDevices.get(i);
					writeDeviceFromListToIS(dout, dd);
				}
			}
			catch(Exception e){
				e.printStackTrace();
			}
			finally {
				if(dout != null)
					try {
						dout.close();
					}
					catch(IOException ioe){}
			}
		}
	}

	/**
	 * The field order must match readDeviceFromISAndAddToList. The five filler strings occupy the
	 * reserved slots, so every record has the nine strings the reader consumes.
	 */
	private void writeDeviceFromListToIS(DataOutputStream dout, Device device) {
		try {
			dout.writeUTF(device.deviceID);
			dout.writeUTF(device.deviceName);
			dout.writeUTF(device.deviceToken);
			dout.writeUTF(device.deviceType);
			dout.writeUTF("a");
			dout.writeUTF("b");
			dout.writeUTF("c");
			dout.writeUTF("d");
			dout.writeUTF("e");
		}
		catch(IOException ioe) {
			ioe.printStackTrace();
		}
	}

	/**
	 * Adds one appDB listener per current friend. Pair it with removeListenersForFriendDevices so
	 * no listener is left behind.
	 */
	public void monitorOnlineStatusOfFriends() {
		Log.d(TAG, "monitorOnlineStatusOfFriends: adding listeners");
		if(friendDevices != null && friendDevices.size() != 0) {
			int numDevices = friendDevices.size();
			for(int i = 0; i < numDevices; i++) {
				Device dd = friendDevices.get(i);
				Log.d(TAG, "monitorOnlineStatusOfFriends: adding listener for: " + dd.deviceName);
				appDB.addListenerForFriendDevice(dd);
			}
		}
		else {
			Log.d(TAG, "monitorOnlineStatusOfFriends: no friendDevices");
		}
	}



	/**
	 * Only the first device with a matching deviceID is updated, and an unknown ID changes
	 * nothing. A null name or endpoint keeps the stored value, but the online flag is always
	 * overwritten.
	 */
	public void setDeviceOnlineStatus(String deviceID, String deviceName, String devicePushEndpoint, boolean online) {
		int numDevices = friendDevices.size();
		for(int i = 0; i < numDevices; i++) {
			Device dd = friendDevices.get(i);
			if(dd.deviceID.equals(deviceID)) {
				if(deviceName != null)
					dd.deviceName = deviceName;
				if(devicePushEndpoint != null)
					dd.deviceToken = devicePushEndpoint;
				dd.online = online;
				break;
			}
		}
	}

	/**
	 * The two friend lists are built fresh on each call. The other two values are the live
	 * internal lists, which are cleared and refilled in place, so they change when later updates
	 * arrive.
	 */
	public HashMap<String, ArrayList<Device>> getSortedDevices() {
		ArrayList<Device> devicesOnline = new ArrayList<Device>();
		ArrayList<Device> devicesOffline = new ArrayList<Device>();
		int numDevices = friendDevices.size();
		for(int i = 0; i < numDevices; i++) {
			Device dd = friendDevices.get(i);
			if(dd.online)
				devicesOnline.add(dd);
			else
				devicesOffline.add(dd);
		}
		HashMap<String, ArrayList<Device>> devicesMap = new HashMap<String, ArrayList<Device>>();

        devicesMap.put("friendsOnline", devicesOnline);
        devicesMap.put("friendsOffline", devicesOffline);
        devicesMap.put("notFriendsNearby", notFriendsNearby);
        devicesMap.put("anybodySameWiFi", devicesSameWiFi);

        return devicesMap;
	}

	public void removeListenersForFriendDevices() {
		if(friendDevices != null && friendDevices.size() != 0) {
			int numDevices = friendDevices.size();
			for(int i = 0; i < numDevices; i++) {
				Device dd = friendDevices.get(i);
				appDB.removeListenerForFriendDevice(dd);
			}
		}
	}

	/**
	 * The check trims the type and ignores case, so " Computer " counts as a computer.
	 */
	public boolean isDeviceAComputer(Device newDevice) {
		return newDevice.deviceType.trim().toLowerCase().equals("computer".toLowerCase());
	}

	/**
	 * A null or blank name such as "  " becomes "Unknown". The device is marked online and, if it
	 * is new, recorded for the current transfer.
	 */
	public Device createDeviceAndAddAsFriend(String id, String name, String pushEndpoint, String type) {

		Device device = new Device(id, name, pushEndpoint, type);

		if (device.deviceName == null || device.deviceName.trim().length() == 0) {
			device.deviceName = EMPTY_DEVICE_NAME_PLACEHOLDER;
		}

		device.online = true;

		addDeviceAndListeners(device, true);

		return device;
	}

    /**
     * Returns true only when the device was really added. Unlike createDeviceAndAddAsFriend, this
     * does not set online and does not touch the transfer list.
     */
    public boolean addInvitedFriendIfNew(String id, String name, String pushEndpoint, String type) {

        Device device = new Device(id, name, pushEndpoint, type);

        if (device.deviceName == null || device.deviceName.trim().length() == 0) {
            device.deviceName = EMPTY_DEVICE_NAME_PLACEHOLDER;
        }

        return addDeviceAndListeners(device, false);
    }

    /**
     * Returns false and changes nothing if the device is a computer or its deviceID is already a
     * friend. Otherwise it saves the file, registers the listener and asks appDB to query for
     * nearby devices.
     */
    private boolean addDeviceAndListeners(Device newDevice, boolean addToTransferList) {

		boolean deviceAdded = false;

		if (!isDeviceAComputer(newDevice)) {

			if (!isDeviceInList(friendDevices, newDevice)) {
				friendDevices.add(newDevice);
				saveDeviceList();

				appDB.addListenerForFriendDevice(newDevice);
				appDB.queryForNearbyDevices();

				if (addToTransferList) {
					devicesAddedThisTransfer.add(newDevice);
				}

				deviceAdded = true;
			}
		}
		return deviceAdded;
	}

	/**
	 * Only the first match is removed. Its listener is removed before the file is rewritten, and
	 * devicesAddedThisTransfer is left unchanged.
	 */
	public void deleteDeviceFromFriendsList(String deviceID) {
		for(int i = 0; i < friendDevices.size(); i++) {
			Device d = friendDevices.get(i);
			if(d.deviceID.equals(deviceID)) {
				appDB.removeListenerForFriendDevice(d);
				friendDevices.remove(i);
				saveDeviceList();
				break;
			}
		}
	}


	/**
	 * Devices are matched by deviceID alone.
	 */
	public boolean isDeviceInList(ArrayList<Device> listToCheck, Device newDevice) {
		boolean deviceFound = false;
		for(int i = 0; i < listToCheck.size(); i++) {
			Device d = listToCheck.get(i);
			if(d.deviceID.equals(newDevice.deviceID)) {
				deviceFound = true;
				break;
			}
		}
		return deviceFound;
	}

	/**
	 * Skips friends and IDs already in the list, so a device reported twice appears once and the
	 * first copy is kept.
	 */
	private void addDevicesToList(ArrayList<Device> list, ArrayList<Device> nearbyDevices) {
		for(int i = 0; i < nearbyDevices.size(); i++) {
			Device d = nearbyDevices.get(i);
			if(!isDeviceInList(friendDevices, d) && !isDeviceInList(list, d)) {
				list.add(d);
			}
		}
	}

	/**
	 * Each call replaces the previous results from this source. Example: location gives A and B,
	 * IP gives B and C, and C is a friend, so notFriendsNearby becomes A, B.
	 */
	public void addNotFriendsNearbyByLocation(ArrayList<Device> nearbyDevices) {
		notFriendsNearbyByLocation.clear();
		addDevicesToList(notFriendsNearbyByLocation, nearbyDevices);
		createNotFriendsListNearby();
	}
	public void addNotFriendsNearbyByIP(ArrayList<Device> nearbyDevices) {
		notFriendsNearbyByIP.clear();
		addDevicesToList(notFriendsNearbyByIP, nearbyDevices);
		createNotFriendsListNearby();
	}

	/**
	 * A null argument leaves the list empty. Friends are not excluded here, only duplicate IDs.
	 */
	public void addDevicesSameWiFi(ArrayList<Device> sameWiFiDevices) {
		devicesSameWiFi.clear();
		if(sameWiFiDevices != null) {
			for(int i = 0; i < sameWiFiDevices.size(); i++) {
				Device d = sameWiFiDevices.get(i);
				if(!isDeviceInList(devicesSameWiFi, d))
					devicesSameWiFi.add(d);
			}
		}

	}

	/**
	 * Location entries are added first, then IP entries whose IDs are not already present.
	 */
	private void createNotFriendsListNearby() {
		notFriendsNearby.clear();
		addDevicesToList(notFriendsNearby, notFriendsNearbyByLocation);
		addDevicesToList(notFriendsNearby, notFriendsNearbyByIP);
	}

}
