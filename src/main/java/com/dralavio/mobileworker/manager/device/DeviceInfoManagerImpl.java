/*
 * Captures device identity and telephony state once in initialize, and answers device queries from
 * those cached fields or from live system calls. initialize must run first: it caches the Android
 * ID, hardware serial, software version, network type, roaming flag and any activation code, then
 * registers this object as the "DEVICE" provider. OS version, device name, connection type, app
 * version and screen size are read fresh on every call. populatePayload adds the serial and
 * Android ID to a payload, leaving out any that are null or empty.
 */
package com.dralavio.mobileworker.manager.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.dralavio.mobileworker.common.model.comm.DataPayload;
import com.dralavio.mobileworker.common.model.utils.Connectivity;
import com.dralavio.mobileworker.service.MobileWorkerService;
import com.dralavio.mobileworker.utils.Devices;

import java.util.HashMap;
import java.util.Map;

public class DeviceInfoManagerImpl implements DeviceInfoManager {

	public static final String TAG = "DeviceInfoManagerImpl";
	public static final String PROVIDER_NAME = "DEVICE";

    private String buildSerialNumber;
    private String androidId;
    private String activationCode;

    private String softwareVersion;
    private int networkType;
    private boolean isRoaming;

	@Override
	public void initialize(MobileWorkerService mobileWorkerService) {

		TelephonyManager mngr = (TelephonyManager) mobileWorkerService.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE );

		androidId = Settings.Secure.getString(mobileWorkerService.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
			// If Build.SERIAL is absent at runtime the catch leaves buildSerialNumber null, and
			// toString and getDeviceIdentifiers then skip it.
			buildSerialNumber = Build.SERIAL;
		} catch (java.lang.NoSuchFieldError e) {
			Log.w(TAG, "NoSuchFieldError : Build.SERIAL");
		}

        softwareVersion = mngr.getDeviceSoftwareVersion();
        // networkType and isRoaming are snapshots from initialize; getConnectionType queries the
        // network type again instead of using this field.
        networkType = mngr.getNetworkType();
        isRoaming = mngr.isNetworkRoaming();

		// The activation code is read only if a token exists at initialize time; a token that
		// appears later is not picked up.
		if(mobileWorkerService.getActivationManager().getActivationToken() != null) {
			activationCode = mobileWorkerService.getActivationManager().getActivationToken().getActivationCode();
		}

		mobileWorkerService.getDataProviderRegister().register(PROVIDER_NAME, this);
	}

	@Override
	public void close(String payloadType) {

	}

	@Override
	public void terminate() {

	}

	public String getAndroidId() {
		return androidId;
	}

	public String getBuildSerialNumber() {
		return buildSerialNumber;
	}

	public String getSoftwareVersion() {
		return softwareVersion;
	}

	public boolean isRoaming() {
		return isRoaming;
	}

	public int getNetworkType() {
		return networkType;
	}

	@Override
	public String getDeviceName() {
		return Devices.getDeviceName();
	}

	public String getConnectionType(Context context) {

		// Wi-Fi is checked first, so a device on Wi-Fi reports "WIFI" whatever its mobile network
		// type.
		if(Connectivity.isConnectedWifi(context)) {
			return "WIFI";
		}

		TelephonyManager mngr = (TelephonyManager) context.
				getSystemService(Context.TELEPHONY_SERVICE);
		int networkType = mngr.getNetworkType();

		// Mobile types map to generation labels; for example NETWORK_TYPE_HSPAP gives "3G". Any
		// type not listed, including NETWORK_TYPE_UNKNOWN, falls through to "Unknown".
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_UMTS:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		}

		return "Unknown";
	}

	@Override
	public void prepare(String type, Map<String, Object> parameters) {

	}

    /**
     * Lines are newline-terminated, with a blank line between the OS lines and the device lines;
     * the serial and activation code lines appear only when those fields are non-null.
     */
    @Override
    public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("Android version: ")
				.append(getAndroidVersion())
				.append("\n");

		sb.append("Android SDK version: ")
				.append(getAndroidSdkVersion())
				.append("\n");

		sb.append("\n");

		sb.append("Device name: ")
				.append(getDeviceName())
				.append("\n");

		if(buildSerialNumber != null) {

			sb.append("Hardware serial number: ")
					.append(buildSerialNumber)
					.append("\n");
		}

		if(activationCode != null) {

			sb.append("Activation code: ")
				.append(activationCode)
				.append("\n");
		}


        return sb.toString();
    }

	@Override
	public Map<String, String> getDeviceIdentifiers() {

		// A new map on each call; for example a null serial and an Android ID "abc" give a single
		// entry androidId=abc.
		Map<String, String> ids = new HashMap<String, String>();

		String serialNo = getBuildSerialNumber();
		String androidId = getAndroidId();

		if(serialNo != null && !serialNo.isEmpty()) {
			ids.put("serialNo", serialNo);
		}

		if(androidId != null && !androidId.isEmpty()) {
			ids.put("androidId", androidId);
		}

		return ids;
	}

	@Override
	public void populatePayload(DataPayload payload, Map<String, Object> parameters) {
		// The parameters are not used; only the identifier map is added.
		payload.addToMap(getDeviceIdentifiers());
	}

	@Override
	public String getAndroidVersion() {

		return Build.VERSION.RELEASE;
	}

	@Override
	public int getAndroidSdkVersion() {

		return Build.VERSION.SDK_INT;
	}

	/**
	 * For SDK_INT 29 and RELEASE "10" this builds "Android SDK: 29 (10)".
	 */
	public String getFormattedAndroidVersion(){
		StringBuilder sb = new StringBuilder();

		String androidRelease = Build.VERSION.RELEASE;
		sb.append("Android SDK: ")
				.append(Build.VERSION.SDK_INT)
				.append(" (")
				.append(androidRelease)
				.append(")");
		return sb.toString();
	}

	@Override
	public String getMWVersion(Context context) {

		try {
			return  context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// If the package lookup fails, an empty string is returned instead of null.
		return "";
	}

	@Override
	public int getScreenWidth(Context context) {
		// Pixel width of the default display, read on each call; getScreenHeight reads the height
		// the same way.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.widthPixels;
	}

	@Override
	public int getScreenHeight(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		android.view.Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		return metrics.heightPixels;
	}
}
