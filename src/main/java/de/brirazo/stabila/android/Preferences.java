package de.brirazo.stabila.android;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings: "connect automatically" (auto_connect), which DistoBluetoothService obeys.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
