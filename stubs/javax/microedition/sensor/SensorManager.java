// Stand-in for JSR-256 (the phone's sensor API). The stand-in phone has one sensor, an accelerometer:
// quantity "acceleration", three double channels x, y and z in m/s2, scale 0. It is read through
// org.microemu.cldc.sensor.Connection, from the system property "accelerometer".
package javax.microedition.sensor;

import java.util.Vector;

public final class SensorManager {
	public static final SensorInfo ACCELEROMETER = new SensorInfo("acceleration",
			new ChannelInfo[] { new ChannelInfo("axis_x", ChannelInfo.TYPE_DOUBLE, 0),
					new ChannelInfo("axis_y", ChannelInfo.TYPE_DOUBLE, 0),
					new ChannelInfo("axis_z", ChannelInfo.TYPE_DOUBLE, 0) });

	private static final SensorInfo[] SENSORS = { ACCELEROMETER };

	private SensorManager() {
	}

	// the sensors that measure the quantity; the stand-in phone has no context types
	public static SensorInfo[] findSensors(String quantity, String contextType) {
		Vector found = new Vector();
		for (int i = 0; i < SENSORS.length; i++) {
			if (quantity == null || quantity.equals(SENSORS[i].getQuantity())) {
				found.addElement(SENSORS[i]);
			}
		}
		SensorInfo[] list = new SensorInfo[found.size()];
		found.copyInto(list);
		return list;
	}
}
