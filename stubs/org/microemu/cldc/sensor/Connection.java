// Stand-in for the phone's accelerometer (JSR-256): MicroEmulator's Connector opens "sensor:" URLs
// through this class. Each reading is the system property "accelerometer", "x,y,z" in m/s2
// (absent: 0,0,0).
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.SensorConnection;
import javax.microedition.sensor.SensorManager;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, SensorConnection {

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
			throws IOException {
		return this;
	}

	// one Data a channel, each holding bufferSize copies of the current reading
	public Data[] getData(int bufferSize) throws IOException {
		String reading = System.getProperty("accelerometer", "0,0,0");
		ChannelInfo[] channels = SensorManager.ACCELEROMETER.getChannelInfos();
		Data[] data = new Data[channels.length];
		int start = 0;
		for (int i = 0; i < channels.length; i++) {
			if (start < 0) {
				throw new IOException("accelerometer: not x,y,z in m/s2: " + reading);
			}
			int end = reading.indexOf(',', start);
			String value = end < 0 ? reading.substring(start) : reading.substring(start, end);
			double[] values = new double[bufferSize];
			try {
				for (int j = 0; j < bufferSize; j++) {
					values[j] = Double.parseDouble(value.trim());
				}
			} catch (NumberFormatException e) {
				throw new IOException("accelerometer: not x,y,z in m/s2: " + reading);
			}
			data[i] = new Data(channels[i], values);
			start = end < 0 ? -1 : end + 1;
		}
		return data;
	}

	public void close() throws IOException {
	}
}
