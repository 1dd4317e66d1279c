// Stand-in for JSR-256 (the phone's sensor API): the values one channel gave in one reading.
package javax.microedition.sensor;

public final class Data {
	private final ChannelInfo channelInfo;
	private final double[] doubleValues;

	public Data(ChannelInfo channelInfo, double[] doubleValues) {
		this.channelInfo = channelInfo;
		this.doubleValues = doubleValues;
	}

	public ChannelInfo getChannelInfo() {
		return channelInfo;
	}

	public double[] getDoubleValues() {
		return doubleValues;
	}

	// the stand-in's channels are all doubles
	public int[] getIntValues() {
		throw new IllegalStateException("not an int channel");
	}
}
