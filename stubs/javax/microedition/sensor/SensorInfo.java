// Stand-in for JSR-256 (the phone's sensor API): what a sensor measures, its channels and its URL.
package javax.microedition.sensor;

public final class SensorInfo {
	private final String quantity;
	private final ChannelInfo[] channelInfos;

	public SensorInfo(String quantity, ChannelInfo[] channelInfos) {
		this.quantity = quantity;
		this.channelInfos = channelInfos;
	}

	public String getQuantity() {
		return quantity;
	}

	public ChannelInfo[] getChannelInfos() {
		return channelInfos;
	}

	public String getUrl() {
		return "sensor:" + quantity;
	}
}
