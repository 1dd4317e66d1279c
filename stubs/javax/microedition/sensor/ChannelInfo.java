// Stand-in for JSR-256 (the phone's sensor API): one channel of a sensor, its name, data type and scale.
package javax.microedition.sensor;

public final class ChannelInfo {
	public static final int TYPE_DOUBLE = 1;
	public static final int TYPE_INT = 2;

	private final String name;
	private final int dataType;
	private final int scale;

	public ChannelInfo(String name, int dataType, int scale) {
		this.name = name;
		this.dataType = dataType;
		this.scale = scale;
	}

	public String getName() {
		return name;
	}

	public int getDataType() {
		return dataType;
	}

	public int getScale() {
		return scale;
	}
}
