/*
 * Tests the link to a Bluetooth LE laser meter, with Robolectric shadows in the meter's place.
 * chooseTheMeter walks the whole pairing path and is called first by every test but the last: it
 * opens a sketch, switches the shadow adapter on, adds one scan result, presses the Bluetooth
 * button, runs the device list the app started, picks the meter and hands the result back to the
 * main activity. It then gives the GATT connection the app opened a service with a distance and an
 * inclination characteristic, which it keeps in fields. The tests then fire connection callbacks,
 * or push values through send, and check toasts, the button state and the stored labels.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import de.brirazo.stabila.android.bluetooth.BleDeviceActivity;
import de.brirazo.stabila.android.database.Text;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import static de.brirazo.stabila.android.bluetooth.DistoBluetoothService.*;

/**
 * Robolectric's Bluetooth shadows play the laser meter "Meter".
 */
public class BluetoothTest extends AppTest {

	private static final String ADDRESS = "00:11:22:33:44:55";

	private BluetoothAdapter adapter;
	private BluetoothGattCharacteristic distance;
	private BluetoothGattCharacteristic inclination;

	/**
	 * Builds a notify-only characteristic that carries a writable client-config descriptor and
	 * adds it to the service; the first test reads that descriptor back to see whether the app
	 * enabled notifications.
	 */
	private BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}

	/** With Bluetooth on, the device list and the meter chosen from it; gives its connection. */
	private BluetoothGatt chooseTheMeter() {
		open();
		// The adapter comes from the activity under test, so the shadow settings below are the
		// ones the app sees.
		adapter = main.getSystemService(BluetoothManager.class).getAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Meter");
		// Signal strength -50 and no scan record: the device name set just above is all the list
		// has to show.
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
		view(R.id.btnBluetooth).performClick();
		IntentForResult list = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BleDeviceActivity.class.getName(), list.intent.getComponent().getClassName());

		// Robolectric does not launch the list by itself, so it is built from the very intent the
		// main activity started.
		Activity devices = Robolectric.buildActivity(BleDeviceActivity.class, list.intent).setup().get();
		ListView listView = devices.findViewById(android.R.id.list);
		// Each entry is the device name and its address on two lines.
		assertEquals("Meter\n" + ADDRESS, listView.getAdapter().getItem(0));
		shadowOf(listView).performItemClick(0);
		// The list's result code and intent are fed back to the main activity as the result of its
		// request.
		shadowOf(main).receiveResult(list.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
		idle(0);

		// The app's connect call is recorded on the shadow device; the first connection is the one
		// made for this choice.
		BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		distance = characteristic(service, DISTANCE);
		inclination = characteristic(service, INCLINATION);
		shadowOf(gatt).addDiscoverableService(service);
		// Without these two calls the shadow refuses the app's requests to enable notifications on
		// the characteristics.
		shadowOf(gatt).allowCharacteristicNotification(distance);
		shadowOf(gatt).allowCharacteristicNotification(inclination);
		return gatt;
	}

	private void send(BluetoothGatt gatt, BluetoothGattCharacteristic c, float value) {
		// A float goes over the air as four little-endian bytes, the order the app is expected to
		// decode.
		byte[] bytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
		// Calls the app's own GATT callback directly, in the form that passes the value as a byte
		// array.
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, bytes);
		idle(0);
	}

	@Test
	public void aChosenMeterConnectsAndItsValuesBecomeLabels() {
		BluetoothGatt gatt = chooseTheMeter();
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle(0);
		assertEquals("Connected to Meter", ShadowToast.getTextOfLatestToast());
		// The pressed Bluetooth button is how the screen shows a live connection.
		assertTrue(view(R.id.btnBluetooth).isPressed());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, distance.getDescriptor(CLIENT_CONFIG).getValue());
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, inclination.getDescriptor(CLIENT_CONFIG).getValue());

		send(gatt, distance, 2.5f);
		send(gatt, inclination, 0.5f);
		Cursor c = texts(sketch()._id);
		assertTrue(c.moveToNext());
		// 2.5 m is shown with three decimals, as "2.500m".
		assertEquals("2.500m", new Text(c).text);
		assertTrue(c.moveToNext());
		// The inclination arrives in radians: 0.5 × 180 / π ≈ 28.648, shown with one decimal as
		// "28.6°".
		assertEquals("28.6°", new Text(c).text);
	}

	@Test
	public void aFailedConnectionSaysSoAndOpensTheListAgain() {
		BluetoothGatt gatt = chooseTheMeter();
		// A status of 133 together with the disconnected state, before any connection was
		// reported, is taken as a failed attempt.
		shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
		idle(0);
		assertEquals(main.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
		// After the failure the device list is started again, so the user can choose once more.
		assertEquals(BleDeviceActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertFalse(view(R.id.btnBluetooth).isPressed());
	}

	@Test
	public void aLostConnectionSaysSo() {
		BluetoothGatt gatt = chooseTheMeter();
		shadowOf(gatt).notifyConnection(ADDRESS);
		idle(0);
		shadowOf(gatt).notifyDisconnection(ADDRESS);
		idle(0);
		assertEquals(main.getString(R.string.connection_lost), ShadowToast.getTextOfLatestToast());
		assertFalse(view(R.id.btnBluetooth).isPressed());
	}

	@Test
	public void withBluetoothOffTheButtonAsksToSwitchItOn() {
		// No shadow call enables the adapter here, so Bluetooth is off.
		open();
		view(R.id.btnBluetooth).performClick();
		Intent next = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, next.getAction());
	}
}
