package com.dralavio.mobileworker.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.manager.device.DeviceInfoManager;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;

/**
 * Shows the application version and the device facts of the bound service's DeviceInfoManager.
 * The connection must be bound when the dialog is created.
 */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context, MobileWorkerServiceConnectionBase connection) {
		super(context);
		DeviceInfoManager deviceInfoManager = connection.getDeviceInfoManager();

		StringBuilder sb = new StringBuilder();
		sb.append("Version: ")
				.append(deviceInfoManager.getMWVersion(context))
				.append("\n\n");
		// Android version, SDK, device name, serial and activation code when known.
		sb.append(deviceInfoManager.toString());
		if (deviceInfoManager.getAndroidId() != null) {
			sb.append("Android ID: ")
					.append(deviceInfoManager.getAndroidId())
					.append("\n");
		}

		setTitle(context.getString(R.string.aboutTitle));
		setMessage(sb.toString());
		setButton(BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
	}
}
