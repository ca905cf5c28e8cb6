package com.dralavio.mobileworker.comms;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Helper methods for interacting with the portal endpoint.
 * 
 */

public class HttpUtils {
	public static final String TAG = "HttpUtils";

	/**
	 * We use a default name if we can't get the application name from the
	 * manifest.
	 */
	private static final String DEFAULT_APPLICATION_NAME = "Mobile Worker";

	/**
	 * Gets the user agent string sent with the HTTP requests to the portal,
	 * in the form:
	 * 
	 * <pre>
	 * "<code>ApplicationName/version systemUserAgent</code>"
	 * </pre>
	 * 
	 * The package name is determined from the given context - as the version
	 * name is used when building the corresponding string.
	 * 
	 * @param context
	 *            Any {@link android.content.Context} instance.
	 * @return The user agent string, or the system user agent if the package
	 *         info cannot be found.
	 */
	public static String getUserAgentString(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			// get application name

			String packageName = context.getPackageName();
			// Both lookups throw NameNotFoundException for an unknown package. The catch below
			// then returns the system agent alone.
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
					packageName, 0);
			PackageInfo packageInfo = packageManager.getPackageInfo(
					packageName, 0);

			// some safety checks - Avoid NPE
			String applicationName = DEFAULT_APPLICATION_NAME;
			if (applicationInfo != null) {
				applicationName = (String) packageManager
						.getApplicationLabel(applicationInfo);
			} else {
				Log.w(TAG,
						"could not retrieve application name, applicationInfo is null");
			}
			String applicationVersion = packageInfo.versionName;

			// Locale.UK keeps the format independent of the device locale. Label "Mobile Worker"
			// and version "1.0" give "Mobile Worker/1.0 " followed by the http.agent property.
			return String.format(Locale.UK, "%s/%s %s", applicationName,
					applicationVersion, System.getProperty("http.agent"));

		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, "failed to get package info");
			e.printStackTrace();
			Log.v(TAG, "returning default system user agent");
			return System.getProperty("http.agent");
		}
	}

	/**
	 * Returns <code>true</code> if the current device has network connectivity.
	 * 
	 * @param connectivityManager
	 *            Instance of the {@link ConnectivityManager} service.
	 * @return True if the current device has network connectivity.
	 */
	public static boolean isOnline(ConnectivityManager connectivityManager) {
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// A network that is still connecting counts as online, so a request can still fail with
		// IOException after this check.
		return networkInfo != null && networkInfo.isConnectedOrConnecting();
	}

	public static void logResponseHeaders(Map<String, List<String>> headers) {
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String headerString = "";
			// HttpURLConnection stores the status line under a null key, so it is logged without
			// the "key = " prefix.
			if (entry.getKey() != null) {
				headerString = entry.getKey() + " = ";
			}
			List<String> values = entry.getValue();
			for (Iterator<String> iterator = values.iterator(); iterator
					.hasNext();) {
				// Values are joined with ", ", so [a, b] gives "a, b".
				headerString += iterator.next();
				if (iterator.hasNext()) {
					headerString += ", ";
				}
			}
			Log.v(TAG, "response header: " + headerString);
		}
	}
	
}
