package de.brirazo.stabila.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import de.brirazo.stabila.android.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The connection to the laser distance meter over Bluetooth LE. Its messages go to the handler
 * given to setup: 1 the state changed (arg1), 4 connected ("device_name"), 5 a note ("toast"),
 * 6 a Bluetooth error, 7 the device lacks the measuring service, 9 a measurement (obj),
 * 10 unable to connect ("toast").
 */
public class DistoBluetoothService {

	public static final int STATE_NONE = 0;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	/** The meter's GATT profile: distance in metres and inclination in radians, float32 LE. */
	public static final UUID SERVICE = UUID.fromString("3ab10100-f831-4395-b29d-570977d5bf94");
	public static final UUID DISTANCE = UUID.fromString("3ab10101-f831-4395-b29d-570977d5bf94");
	public static final UUID INCLINATION = UUID.fromString("3ab10103-f831-4395-b29d-570977d5bf94");
	public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private static DistoBluetoothService instance;

	private Context context;
	private Handler handler;
	private BluetoothManager manager;
	private BluetoothGatt gatt;
	private int state = STATE_NONE;
	private boolean forceStopped;
	private final ArrayList<BluetoothGattDescriptor> descriptorWrites = new ArrayList<BluetoothGattDescriptor>();

	public static synchronized DistoBluetoothService getInstance() {
		if (instance == null) {
			instance = new DistoBluetoothService();
		}
		return instance;
	}

	public void setupInitial(Context context) {
		this.context = context;
		manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
	}

	public void setup(Handler handler) {
		this.handler = handler;
	}

	/**
	 * The phone's Bluetooth adapter; null where it has none.
	 */
	public BluetoothAdapter getBluetoothAdapter() {
		return manager == null ? null : manager.getAdapter();
	}

	public int getState() {
		return state;
	}

	public void setForceStopped(boolean forceStopped) {
		this.forceStopped = forceStopped;
	}

	/**
	 * Connects to a device that the system already holds connected, unless a connection is there
	 * or under way, the service is force-stopped or the setting "connect automatically" is off.
	 */
	public void connectToConnectedDevices() {
		if (state != STATE_NONE || forceStopped || manager == null
				|| !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_connect", true)) {
			return;
		}
		List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
		if (!devices.isEmpty()) {
			connect(devices.get(0).getAddress());
		}
	}

	public void connect(String address) {
		BluetoothAdapter adapter = getBluetoothAdapter();
		if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
			handler.obtainMessage(6).sendToTarget();
			return;
		}
		if (gatt != null) {
			gatt.close();
		}
		setState(STATE_CONNECTING);
		gatt = adapter.getRemoteDevice(address).connectGatt(context, false, callback);
	}

	private void setState(int state) {
		this.state = state;
		handler.obtainMessage(1, state, -1).sendToTarget();
	}

	private void send(int what, String key, String value) {
		Bundle data = new Bundle();
		data.putString(key, value);
		Message msg = handler.obtainMessage(what);
		msg.setData(data);
		msg.sendToTarget();
	}

	/**
	 * The measurement that a value of the distance or the inclination characteristic stands for,
	 * with a point as the decimal sign; empty for any other characteristic.
	 */
	static DistoMeasurement decode(UUID characteristic, byte[] value) {
		float number = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN).getFloat();
		DistoMeasurement measurement = new DistoMeasurement();
		if (DISTANCE.equals(characteristic)) {
			measurement.m_Distance = String.format(Locale.US, "%.3f", number);
			measurement.m_DistanceUnit = "m";
		} else if (INCLINATION.equals(characteristic)) {
			measurement.m_Angle = String.format(Locale.US, "%.1f", Math.toDegrees(number));
			measurement.m_AngleUnit = "°";
		}
		return measurement;
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				setState(STATE_CONNECTED);
				send(4, "device_name", g.getDevice().getName());
				g.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				boolean wasConnected = state == STATE_CONNECTED;
				g.close();
				gatt = null;
				setState(STATE_NONE);
				if (wasConnected) {
					send(5, "toast", context.getString(R.string.connection_lost));
				} else {
					send(10, "toast", context.getString(R.string.unable_to_connect));
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			BluetoothGattService service = g.getService(SERVICE);
			if (service == null) {
				handler.obtainMessage(7).sendToTarget();
				return;
			}
			descriptorWrites.clear();
			for (UUID uuid : new UUID[] { DISTANCE, INCLINATION }) {
				BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
				if (characteristic != null && g.setCharacteristicNotification(characteristic, true)) {
					BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					descriptorWrites.add(descriptor);
				}
			}
			writeNextDescriptor(g);
		}

		/** One descriptor write at a time: the next one waits for this callback. */
		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			writeNextDescriptor(g);
		}

		private void writeNextDescriptor(BluetoothGatt g) {
			if (!descriptorWrites.isEmpty()) {
				g.writeDescriptor(descriptorWrites.remove(0));
			}
		}

		/** Before API 33 the value comes in the characteristic. */
		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			onCharacteristicChanged(g, characteristic, characteristic.getValue());
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			handler.obtainMessage(9, decode(characteristic.getUuid(), value)).sendToTarget();
		}
	};
}
