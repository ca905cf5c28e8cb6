/*
 * Declares device queries (identifiers, Android and app version, device name, connection type,
 * screen size) for a type that is both a Manager and a DataProvider.
 */
package com.dralavio.mobileworker.manager.device;

import android.content.Context;

import com.dralavio.mobileworker.manager.Manager;
import com.dralavio.mobileworker.service.DataProvider;

import java.util.Map;

public interface DeviceInfoManager extends Manager, DataProvider {

	public String getAndroidId();
	public String getAndroidVersion();
	public int getAndroidSdkVersion();

	public Map<String, String> getDeviceIdentifiers();

	public String getDeviceName();

	public String getConnectionType(Context context);

	public String getMWVersion(Context context);

	int getScreenWidth(Context context);

	int getScreenHeight(Context context);

	String getFormattedAndroidVersion();
}
