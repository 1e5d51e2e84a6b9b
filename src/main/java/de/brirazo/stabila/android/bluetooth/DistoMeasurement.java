package de.brirazo.stabila.android.bluetooth;

/**
 * One value from the measuring device: a distance or an angle, "" where there is none.
 */
public class DistoMeasurement {
	public String m_Distance = "";
	public String m_DistanceUnit = "";
	public String m_Angle = "";
	public String m_AngleUnit = "";
}
