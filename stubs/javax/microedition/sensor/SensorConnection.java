// Stand-in for JSR-256 (the phone's sensor API): an open sensor, read a buffer at a time.
package javax.microedition.sensor;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface SensorConnection extends Connection {
	Data[] getData(int bufferSize) throws IOException;
}
