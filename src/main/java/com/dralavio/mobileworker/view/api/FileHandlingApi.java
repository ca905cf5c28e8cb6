/*
 * Moves files between page script and the device. It reads stored attachments as Base64, saves
 * Base64 data under a new file id, and opens files and URLs in other apps through intents. It also
 * launches installed apps by package name. viewUrlForResult sends the extras of the result Intent
 * to a named script function as JSON. File ids come from generateFileId, which keeps a static
 * counter shared by all instances under a class lock.
 */
package com.dralavio.mobileworker.view.api;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.dralavio.mobileworker.comms.AttachmentDoesNotExist;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileHandlingApi extends AbstractMobileWorkerApi  {

	/**
	 * The last millisecond value used as a file id suffix, read and written only under the class
	 * lock in generateFileId.
	 */
	private static long lastFileTime;

	public FileHandlingApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	/*
	 * Returns a base64 string of the content of the file represented by the attachment id
	 */
	@JavascriptInterface
	public String getBytes(String attachmentId){
		byte[] bytes = null;
		try {
			// The lookup is scoped by the caller's app id.
			bytes = serviceConnection.getInternalStorageManager().getAttachmentBytes(attachmentId,getAppId());
		} catch (AttachmentDoesNotExist e) {
			Log.w(TAG, "Attachment does not exist!", e);
			// A missing attachment still returns a Base64 string, so script always gets a string.
			return Base64.encodeToString(new byte[0], Base64.DEFAULT);
		}
		return Base64.encodeToString(bytes, Base64.DEFAULT);
	}

	@JavascriptInterface
	public void viewFile(String attachmentId, String contentType) {
		// Unlike getBytes, this lookup takes no app id.
		File file = serviceConnection.getInternalStorageManager().getAttachmentFile(attachmentId);
		if (file == null || !file.exists()) {
			Log.w(TAG, "viewFile : can't view the file ! (Doesn't seem to exist)");
			return;
		}
		// The file is shared through a FileProvider whose authority is the package name plus
		// ".provider", which must match the provider the app declares.
		Uri uri = FileProvider.getUriForFile(
				workflowAppWebView.getMainActivity(),
				workflowAppWebView.getMainActivity()
						.getApplicationContext()
						.getPackageName() + ".provider",
				file);

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(uri, contentType);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// NEW_TASK is needed to start the viewer from this call, and the read grant lets the
		// viewer open the content URI.
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			workflowAppWebView.getMainActivity().startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			// A missing viewer for the type is only logged; script is not told.
			Log.e(TAG, "Couldn't find default viewer for file : "
					+ attachmentId + " content type = " + contentType, anfe);
		}
	}

	@JavascriptInterface
	public String saveBinary(String binaryBase64) {
		// Base64.decode throws IllegalArgumentException on input that is not Base64, and nothing
		// here catches it.
		byte [] bytes = Base64.decode(binaryBase64, Base64.DEFAULT);
		String fileId = generateFileId();
		serviceConnection.getInternalStorageManager().writeBytesInFile(bytes, fileId);
		// The new id is returned so script can refer to the stored bytes later.
		return fileId;
	}

	@JavascriptInterface
	public void viewUrl(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			workflowAppWebView.getMainActivity().startActivity(i);
		} catch (ActivityNotFoundException anfe) {
			Log.e(TAG, "Couldn't find an app to view url : " + url, anfe);
		}
	}

	@JavascriptInterface
	public void viewUrlForResult(String url, final String callbackFunction) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

		// The intent goes to the main activity's runActivityForResult with a listener that reports
		// back to script.
		workflowAppWebView.getMainActivity().runActivityForResult(i, new PreferenceManager.OnActivityResultListener() {
			@Override
			public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
				Log.d(TAG, "========== On Activity Result Listener is called!");
				Map<String, Serializable> bundleParams = new HashMap<String, Serializable>();
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						for (String key : extras.keySet()) {
							Object value = extras.get(key);
							// A value that is not Serializable, such as a content Uri, is passed as its text
							bundleParams.put(key, value instanceof Serializable ? (Serializable) value : String.valueOf(value));
						}
					}
				}
				// Uses a javascript: URL rather than runJavascript and passes the map as the only
				// argument. Returning true marks the result as handled.
				workflowAppWebView.loadUrl("javascript:" + callbackFunction + "(" +JsonUtils.toJson(bundleParams) + ")");
				return true;
			}});
	}

	@JavascriptInterface
	public boolean launchApp(String packageName) {
		PackageManager manager = workflowAppWebView.getMainActivity().getPackageManager();
		Intent i;
		try {
			i = manager.getLaunchIntentForPackage(packageName);
			// A null launch intent means the package is not installed or has no launchable
			// activity, and script gets false.
			if (i == null) {
				return false;
			}
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			workflowAppWebView.getMainActivity().startActivity(i);
		} catch (Exception e) {
			return false;
		}

		return true;
	}

	// A second file in the same millisecond, from any app, takes the next one, so no two files share an id
	private String generateFileId(){
		synchronized (FileHandlingApi.class) {
			// Example: with a last value of 1000 and a clock of 1000 the next is 1001, and with a
			// clock of 1005 it is 1005. The current session id is put in front.
			lastFileTime = Math.max(lastFileTime + 1, System.currentTimeMillis());
			return serviceConnection.getCurrentSessionId() + lastFileTime;
		}
	}


}
