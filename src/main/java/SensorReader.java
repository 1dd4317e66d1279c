import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorInfo;
import javax.microedition.sensor.SensorManager;

public final class SensorReader {

	/** Holds the active sensor's connection. */
	private SensorConnection connection;

	/** Holds the names of the axes on the active accelerometer. */
	private String[] axisNames;

	/** Holds the accelerometers found on the device. */
	private SensorInfo[] sensors;

	private double[] values = new double[3];

	public SensorReader() {

		// Check if the device supports JSR-256
		if (System.getProperty("microedition.sensor.version") == null)
			throw new IllegalArgumentException("JSR256 is not supported!");

		this.sensors = findAccelerometers();
		if (sensors == null)
			throw new IllegalArgumentException(
					"Valid accelerometer sensor not found");
	}

	/**
	 * openConnection must run first, since this uses connection and axisNames. Read errors are
	 * printed and leave values unchanged.
	 */
	public final synchronized void readValues() {
		try {
			// Requests one sample per channel; only the first value of each is used.
			Data[] data = connection.getData(1);
			int dataLen = data.length;

			int type;
			double value;
			for (int i = 0; i < dataLen; i++) {
				// Channels are matched to axes by name, so values[j] follows axisNames order; an
				// axis with no matching channel keeps its previous value.
				for (int j = 0; j < 3; j++) {
					if (axisNames[j].equals(data[i].getChannelInfo().getName())) {
						type = data[i].getChannelInfo().getDataType();
						value = 0.0;
						// A channel of any other numeric type yields 0.0.
						if (ChannelInfo.TYPE_DOUBLE == type)
							value = data[i].getDoubleValues()[0];
						else if (ChannelInfo.TYPE_INT == type)
							value = data[i].getIntValues()[0];
						// The channel's scale is a power-of-ten exponent.
						value = applyScale(value, data[i].getChannelInfo()
								.getScale());
						values[j] = value;
						break;
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Multiplies by 10^scale: scale -2 turns 981 into 9.81, scale 3 turns 2 into 2000, and scale 0
	 * leaves the value unchanged.
	 */
	private static double applyScale(double value, int scale) {
		double factor = 1.0;
		for (int i = 0; i < Math.abs(scale); i++)
			factor *= 10.0;
		if (scale > 0)
			return value * factor;
		else
			return value / factor;
	}

	private SensorInfo[] findAccelerometers() {
		// search for all available acceleration sensors
		SensorInfo[] found = SensorManager.findSensors("acceleration", null);

		String[] axisNames;
		Vector results = new Vector();

		for (int i = 0; i < found.length; i++) {
			axisNames = getAxisNames(found[i]);
			if (axisNames.length > 2) {
				results.addElement(found[i]);
			}
		}
		// Return an array of sensors, or null if none was found
		SensorInfo[] list = null;
		if (results.size() > 0) {
			list = new SensorInfo[results.size()];
			results.copyInto(list);
		}
		// Null, not an empty array, because the constructor tests for null.
		return list;
	}

	private static String[] getAxisNames(SensorInfo info) {
		Vector numericNames = new Vector();

		// Check if the sensor has at least three channels
		ChannelInfo[] channels;
		if ((channels = info.getChannelInfos()).length > 2) {

			for (int i = 0; i < channels.length; i++) {
				if ((ChannelInfo.TYPE_DOUBLE == channels[i].getDataType())
						|| (ChannelInfo.TYPE_INT == channels[i].getDataType())) {
					// Collect the names of all channels with a numeric data type
					numericNames.addElement(channels[i].getName());
				}
			}

			// Only the first three numeric channels, in channel order, become the axes.
			if (numericNames.size() > 2) {
				String[] axisNames = new String[3];
				axisNames[0] = (String) numericNames.elementAt(0);
				axisNames[1] = (String) numericNames.elementAt(1);
				axisNames[2] = (String) numericNames.elementAt(2);
				return axisNames;
			}
		}
		// An empty array makes findAccelerometers skip this sensor.
		return new String[0];

	}

	/**
	 * Opens a connection to the first accelerometer found, or throws an
	 * IllegalArgumentException when it can't be opened.
	 */
	public final void openConnection() {
		axisNames = getAxisNames(sensors[0]);
		try {
			connection = (SensorConnection) Connector
					.open(sensors[0].getUrl());
		} catch (IOException e) {
			e.printStackTrace();
			throw new IllegalArgumentException("Accelerometer can't be opened");
		}
	}

	public final void close() {
		if (this.connection != null) {
			try {
				connection.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the live array, so later reads change what callers hold.
	 */
	public final double[] getValues() {
		return values;
	}
}
