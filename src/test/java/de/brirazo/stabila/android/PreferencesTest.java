/*
 * Tests the automatic connection switch in the settings. A GATT device is reported as already
 * connected before any sketch is opened; a first sketch then connects to it on its own, the switch
 * is turned off through the settings list, and a second opening must make no new connection.
 */
package de.brirazo.stabila.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.preference.SwitchPreference;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PreferencesTest extends AppTest {

	@Test
	public void theSwitchDecidesWhetherAnOpenedSketchConnectsByItself() throws Exception {
		BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
		BluetoothDevice device = manager.getAdapter().getRemoteDevice("00:11:22:33:44:55");
		// A device the Bluetooth manager lists as connected on GATT is what an opened sketch
		// connects to by itself.
		shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);

		open();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(Preferences.class.getName(), settings.getComponent().getClassName());
		// The switch is on by default, so opening the sketch made one connection.
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
		close();

		Preferences preferences = Robolectric.buildActivity(Preferences.class, settings).setup().get();
		SwitchPreference autoConnect = (SwitchPreference) preferences.findPreference("auto_connect");
		assertTrue(autoConnect.isChecked());
		ListView list = preferences.findViewById(android.R.id.list);
		// The switch is the list's first item; clicking it turns it off.
		shadowOf(list).performItemClick(0);
		assertFalse(autoConnect.isChecked());

		// Sets the test up again and opens a new sketch, so only the stored switch setting carries
		// over.
		setUp();
		open();
		// The count stays at 1: with the switch off, no new connection was made.
		assertEquals(1, shadowOf(device).getBluetoothGatts().size());
	}
}
