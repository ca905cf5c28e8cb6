package com.dralavio.mobileworker.utils;

import android.os.Build;

/**
 * Device description helpers.
 */
public class Devices {

	/**
	 * @return The device's manufacturer and model, e.g. "Acme X100"
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
			return model;
		}
		return manufacturer + " " + model;
	}
}
