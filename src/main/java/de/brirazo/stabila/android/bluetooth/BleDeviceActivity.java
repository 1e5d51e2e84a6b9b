/*
 * Scans for Bluetooth LE devices while the screen is open and lists each one found once, by name
 * and address. The scan starts in onCreate with the adapter from the shared DistoBluetoothService
 * and stops in onDestroy. Tapping a row returns the address shown in that row to the caller and
 * closes the list.
 */
package de.brirazo.stabila.android.bluetooth;

import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the Bluetooth LE devices that a scan finds; choosing one ends it with RESULT_OK and the
 * device's address in EXTRA_DEVICE_ADDRESS.
 */
public class BleDeviceActivity extends ListActivity {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	/**
	 * Kept parallel to the adapter's rows: row n shows the device at addresses.get(n), so
	 * onListItemClick can look the address up by position.
	 */
	private final ArrayList<String> addresses = new ArrayList<String>();
	private ArrayAdapter<String> devices;
	private BluetoothLeScanner scanner;

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// A device that a later scan result reports again is skipped, so each address fills
			// exactly one row of the list.
			if (!addresses.contains(device.getAddress())) {
				addresses.add(device.getAddress());
				devices.add(device.getName() + "\n" + device.getAddress());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		devices = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(devices);
		BluetoothAdapter adapter = DistoBluetoothService.getInstance().getBluetoothAdapter();
		// No adapter, or Bluetooth switched off: the list stays empty.
		scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		setResult(RESULT_OK, new Intent().putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position)));
		finish();
	}
}
