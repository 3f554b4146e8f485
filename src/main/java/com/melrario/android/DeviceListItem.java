/*
 * Holds one device with its selection and friend flags, both starting false.
 */
package com.melrario.android;

import com.melrario.lightning.Device;

public class DeviceListItem {
	boolean selectedFlag, friendFlag;
	Device device;
	DeviceListItem(Device d_) {
		selectedFlag = false;
		friendFlag = false;
		device = d_;
	}
}
