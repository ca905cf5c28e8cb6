/*
 * Fetches a help page and workflow app icons over HTTP and keeps the help text in internal storage
 * under the key "helpPageString". Downloaded icons are stored as bitmap files named after each
 * app. initialize must run before anything else: it takes the context, connectivity, storage and
 * user managers from the service and reloads the stored help text. loadHelp and loadWAIcons both
 * use fetchHttpResource, which returns a stream only when the device is online and the server
 * answers HTTP 200, and null otherwise. Icons whose URL starts with the asset prefix are never
 * downloaded or erased; getBitmapWithName reads them from the bundled assets and reads the others
 * from stored files.
 */
package com.dralavio.mobileworker.manager.resources;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.util.Log;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.comms.HttpUtils;
import com.dralavio.mobileworker.comms.NotOnlineException;
import com.dralavio.mobileworker.manager.PersistentManager;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.manager.user.UserManager;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class ResourcesManager implements PersistentManager {

	public static final String TAG = "ResourcesManager";

	private final static String ASSETS_PREFIX = "file:///android_asset/";
	private final static String ICONS_EXTENSION = ".png";
	/**
	 * Both timeouts are in milliseconds, so 30000 is 30 seconds.
	 */
	private final static int REQUEST_TIMEOUT = 30000;
	private final static int CONNECT_TIMEOUT = 30000;

	private Context context;
	private ConnectivityManager connectivityManager;
	private InternalStorageManager internalStorageManager;
	private UserManager userManager;
	/**
	 * Null until a help page has been loaded or restored by load.
	 */
	private String helpPageString;
	private String userAgent;

	public ResourcesManager() {
		super();
	}

	@Override
	public void initialize(MobileWorkerService service) {
		context = service.getApplicationContext();
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		internalStorageManager = service.getInternalStorageManager();
		userManager = service.getUserManager();
		userAgent = HttpUtils.getUserAgentString(context);
		// Restores the help text from an earlier persist, so getHelpPageString has a value before
		// any network fetch.
		load();
	}

	public void loadHelp(String helpPageUrl) {
		Log.d(TAG, "loading help from: " + helpPageUrl);
		try {
			InputStream helpPageStream = fetchHttpResource(helpPageUrl);
			if (helpPageStream != null) {
				Log.d(TAG, "loading help successful!");
				// readLine drops line breaks and the lines are appended with no separator, so a
				// page "a\nb" is stored as "ab".
				BufferedReader reader = new BufferedReader(new InputStreamReader(helpPageStream));
				StringBuilder out = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					out.append(line);
				}
				reader.close();
				helpPageString = out.toString();
				Log.v(TAG, "help string: " + helpPageString);
			} else {
				Log.d(TAG, "something went wrong getting help page!");
			}
			// Runs even when the fetch returned null, so it rewrites whatever help text is
			// currently held, which may be an earlier value or null.
			persist();
		} catch (IOException e) {
			Log.e(TAG, "Could not load help", e);
		}
	}

	/**
	 * Each app is handled on its own: a failure is logged and the loop moves on to the next app,
	 * so one bad icon does not stop the rest.
	 */
	public void loadWAIcons(SessionToken session) {
		Log.d(TAG, "load workflow app icons...");

		if (session == null) {
			Log.e(TAG, "session token is null!");
			return;
		}

		List<WorkflowApp> waList = session.getWorkFlowApps();
		Bitmap bitmap;
		for (WorkflowApp wa : waList) {
			Log.v(TAG, "load icon for workflow app: " + wa.getId());
			try {
				if (wa.getIconUrl().startsWith(ASSETS_PREFIX)) {
					Log.v(TAG, "loading icon from assets");
					// The asset is only opened to check that it exists, then closed; nothing is
					// decoded or stored. A missing asset throws IOException, which is caught below,
					// and the loop goes on to the next app.
					InputStream assetStream = context.getResources().getAssets().open(wa.getIconUrl().substring(ASSETS_PREFIX.length()));
					if (assetStream == null) {
						Log.w(TAG, "can't seem to load the internal image for workflow app : " + wa.getName());
					} else {
						assetStream.close();
					}
				} else {
					Log.v(TAG, "loading icon from: " + wa.getIconUrl());
					InputStream iconStream = fetchHttpResource(wa.getIconUrl());
					if (iconStream != null) {
						bitmap = BitmapFactory.decodeStream(iconStream);
						// The file name is the app name plus ".png", and getBitmapWithName and
						// clearWAIcons rebuild it the same way, so changing the naming here breaks
						// both.
						if (!internalStorageManager.writeBitmap(bitmap, wa.getName() + ICONS_EXTENSION)) {
							Log.e(TAG, "failed to store icon for workflow app: " + wa.getId());
						}
					} else {
						Log.e(TAG, "failed to load icon for workflow app: " + wa.getId());
					}
				}
			} catch (IOException e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	/**
	 * For non-asset icons, appName must be the same name used when the icon was stored by
	 * loadWAIcons.
	 */
	public Bitmap getBitmapWithName(String appName, String iconUrl) {
		Log.d(TAG, "getBitmapWithName = " + appName);
		if (iconUrl.startsWith(ASSETS_PREFIX)) {
			return internalStorageManager.readBitmapFromAssets(iconUrl.substring(ASSETS_PREFIX.length()));
		} else {
			return internalStorageManager.readBitmap(appName + ICONS_EXTENSION);
		}
	}

	public void clearWAIcons() {
		// Needs a logged-in session, because the list of icons to erase comes from the session
		// token; without one this does nothing.
		if (!userManager.isLoggedIn()) {
			Log.w(TAG, "Cannot clear workflow app icons as there is no sessionToken");
			return;
		}
		List<WorkflowApp> workflowApps = userManager.getSessionToken().getWorkFlowApps();
		for (WorkflowApp workflowApp : workflowApps) {
			// Asset icons were never written to storage, so only downloaded ones are erased.
			if (!workflowApp.getIconUrl().startsWith(ASSETS_PREFIX)) {
				internalStorageManager.eraseFile(workflowApp.getName() + ICONS_EXTENSION);
			}
		}
	}

	public String getHelpPageString() {
		return helpPageString;
	}

	/**
	 * Malformed URLs, offline state, non-200 responses and I/O errors are all logged and turned
	 * into a null result, so callers must check for null.
	 */
	private InputStream fetchHttpResource(String url) throws IOException {
		Log.d(TAG, "fetch HTTP resource from URL: " + url);
		try {
			if (HttpUtils.isOnline(connectivityManager)) {
				URL myURL = new URL(url);
				HttpURLConnection conn = (HttpURLConnection) myURL.openConnection();
				conn.setConnectTimeout(CONNECT_TIMEOUT);
				conn.setReadTimeout(REQUEST_TIMEOUT);
				conn.setRequestProperty("User-Agent", userAgent);
				// Asking for the response code sends the request, so the timeouts and User-Agent
				// must be set before this line.
				int responseCode = conn.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK) {
					Log.v(TAG, "response OK");
					return conn.getInputStream();
				} else {
					Log.e(TAG, "response error - status: " + conn.getResponseCode() + " " + conn.getResponseMessage());
				}
			} else {
				// Caught by the handler below in this same method, so being offline also ends in a
				// null return.
				throw new NotOnlineException();
			}
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
		} catch (IOException | NotOnlineException e) {
			Log.w(TAG, e);
		}
		return null;
	}

	@Override
	public void persist() {
		// Writes the current value even when it is null.
		internalStorageManager.writeObject(helpPageString, "helpPageString");
	}

	@Override
	public boolean load() {
		helpPageString = (String) internalStorageManager.readObject("helpPageString");
		// True only when a non-null help string was stored.
		return helpPageString != null;
	}

	@Override
	public void terminate() {
		// Must run while the session is still logged in; otherwise clearWAIcons finds no session
		// and leaves the icon files in place.
		clearWAIcons();
	}

}
