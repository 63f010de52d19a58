package com.radix.activation;

/**
 * Describes the device to the licence server.
 */
public abstract class DeviceInfoProducer {
	public abstract String getDeviceInfo();
}
