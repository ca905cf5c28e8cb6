package com.dralavio.mobileworker.common.model;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Collects identifiers and network state of the device.
 */
public class DeviceInfo {

	private String buildSerialNumber;
	private String imei;
	private String imsi;
	private String androidId;
	private String simSerialNumber;
	private String softwareVersion;
	private boolean isRoaming;
	private int networkType;

	public DeviceInfo(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

		// If this is null, Integer.parseInt below throws NumberFormatException, so imei stays
		// null.
		imei = tm.getDeviceId();

		// an IMEI of 0 (zero) is treated as missing
		try {
			// A 15-digit IMEI overflows int and throws, so it is kept. Only values that parse to
			// zero, such as "0" or "000", are cleared.
			int test = Integer.parseInt(imei);
			if (test == 0) {
				Log.w("DeviceInfo", "device imei = " + imei);
				imei = null;
			}
		} catch (NumberFormatException e) {
			// not a number, keep the IMEI as it is
		}

		imsi = tm.getSubscriberId();

		androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

		simSerialNumber = tm.getSimSerialNumber();

		try {
			// Build.SERIAL may be absent at runtime. When the NoSuchFieldError is caught,
			// buildSerialNumber stays null.
			buildSerialNumber = Build.SERIAL;
		} catch (NoSuchFieldError e) {
			Log.w("DeviceInfo", "NoSuchFieldError : Build.SERIAL");
		}

		softwareVersion = tm.getDeviceSoftwareVersion();

		networkType = tm.getNetworkType();

		isRoaming = tm.isNetworkRoaming();
	}

	/**
	 * Gets international mobile station equipment identity
	 * @return identity
	 */
	public String getImei() {
		return imei;
	}

	/**
	 * Get 64-bit number (as a hex string) that is randomly generated when the user first sets up the device
	 * and should remain constant for the lifetime of the user's device.
	 * The value may change if a factory reset is performed on the device.
	 * Can return null.
	 * @return Android ID
	 */
	public String getAndroidId() {
		return androidId;
	}

	/**
	 * Gets SIM serial number
	 * @return Serial number
	 */
	public String getSimSerialNumber() {
		return simSerialNumber;
	}

	/**
	 * Gets device build serial number (serial)
	 * @return serial number
	 */
	public String getBuildSerialNumber() {
		return buildSerialNumber;
	}

	/**
	 * Gets device software version
	 * @return version
	 */
	public String getSoftwareVersion() {
		return softwareVersion;
	}

	/**
	 * Gets whether the device is on a roaming network
	 * @return is roaming
	 */
	public boolean isRoaming() {
		return isRoaming;
	}

	/**
	 * Gets the network type
	 * @return network type
	 */
	public int getNetworkType() {
		return networkType;
	}

	/**
	 * Gets the subscriber ID
	 * @return subscriber ID
	 */
	public String getImsi() {
		return imsi;
	}

	@Override
	public String toString() {
		// Only non-null IMEI, IMSI, build serial and software version are listed, one per line.
		// The result is an empty string when all four are null.
		String result = "";
		if (imei != null) result += "IMEI: " + imei + "\n";
		if (imsi != null) result += "IMSI: " + imsi + "\n";
		if (buildSerialNumber != null) result += "Serial number: " + buildSerialNumber + "\n";
		if (softwareVersion != null) result += "Android software version: " + softwareVersion + "\n";
		return result;
	}
}
