package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dralavio.mobileworker.R;

import java.util.Set;

/**
 * Lists bonded Bluetooth devices. Tapping one finishes with RESULT_OK and puts the device's
 * address and name in EXTRA_DEVICE_ADDRESS and EXTRA_DEVICE_NAME.
 */
public class DeviceListActivity extends Activity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";
	public static final String EXTRA_DEVICE_NAME = "device_name";
	
	private static final String TAG = "DeviceListActivity";
	
	private BluetoothAdapter mBtAdapter;
	private ListView deviceListView;
	
	private ArrayAdapter<BluetoothDevice> deviceArrayAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		
		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		deviceArrayAdapter = new BluetoothDeviceArrayAdapter(this, R.layout.device_name);
		deviceListView = (ListView) findViewById(R.id.paired_devices);
		
		deviceListView.setAdapter(deviceArrayAdapter);

		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		
		for (BluetoothDevice dev : pairedDevices) {
			Log.v(TAG, "============ Device name: "+dev.getName());
			deviceArrayAdapter.add(dev);
		}
		
		Button scanButton = (Button) findViewById(R.id.button_scan);
		scanButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the system Bluetooth settings so the user can pair new devices. No result
				// is read from it; the list refreshes in onResume.
				Intent intent = new Intent("android.settings.BLUETOOTH_SETTINGS");  
				startActivityForResult(intent, 0);
			}
		});
		
		deviceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Log.d(TAG, "Printer selected");

				// Get the selected device
				BluetoothDevice selectedDevice = (BluetoothDevice) parent.getItemAtPosition(position);

				// Create the result Intent and include the MAC address
				Intent intent = new Intent();
				intent.putExtra(EXTRA_DEVICE_ADDRESS, selectedDevice.getAddress());
				// getName() can be null for a bonded device, so callers should not rely on this
				// extra being set.
				intent.putExtra(EXTRA_DEVICE_NAME, selectedDevice.getName());

				// Set result and finish this Activity
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Clearing before refilling avoids duplicates. Refilling on every resume picks up devices
		// paired while the settings screen was open.
		deviceArrayAdapter.clear();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		
		for (BluetoothDevice dev : pairedDevices) {
			deviceArrayAdapter.add(dev);
		}
	}
	
	class BluetoothDeviceArrayAdapter extends ArrayAdapter<BluetoothDevice> {
		
		public BluetoothDeviceArrayAdapter(Context context, int resource) {
			super(context, resource);
		}

		/**
		 * A new row is inflated on every call and convertView is ignored. The device is read
		 * through the parent, which must be a ListView.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			ListView listView = (ListView) parent;
			BluetoothDevice device = (BluetoothDevice) listView.getItemAtPosition(position);
			
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.device_name, parent, false);
			
			TextView titleTextView = (TextView) rowView.findViewById(R.id.deviceName);
			titleTextView.setText(device.getName());
			
			TextView subTitleTextView = (TextView) rowView.findViewById(R.id.deviceAddress);
			subTitleTextView.setText(device.getAddress());
			
			return rowView;
		}
	}
}
