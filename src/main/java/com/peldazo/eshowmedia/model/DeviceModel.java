package com.peldazo.eshowmedia.model;

import java.io.Serializable;

/**
 * A receiver found on the network. Two models are equal when their IPs are equal, so a receiver
 * found again under another name is still the same entry.
 */
public class DeviceModel implements Serializable
{
	private static final long serialVersionUID = 1L;

	public String deviceIp;

	public String deviceName;

	public DeviceModel(String ip, String name)
	{
		this.deviceIp = ip;
		this.deviceName = name;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (!(o instanceof DeviceModel))
		{
			return false;
		}
		String ip = ((DeviceModel) o).deviceIp;
		return deviceIp == null ? ip == null : deviceIp.equals(ip);
	}

	@Override
	public int hashCode()
	{
		return deviceIp == null ? 0 : deviceIp.hashCode();
	}
}
