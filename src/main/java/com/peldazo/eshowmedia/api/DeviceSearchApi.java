package com.peldazo.eshowmedia.api;

import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.BonjourDeviceScanner;
import com.peldazo.eshowmedia.control.MulticastSearcher;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.model.DeviceModel;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Entry point of receiver discovery: one search runs the mDNS browse with the access-point probe
 * and the multicast search, and their results reach every listener in SenderConst.getDeviceList().
 */
public class DeviceSearchApi
{
	private static DeviceSearchApi instance;

	private final IDeviceFound dispatcher = new DeviceFoundDispatcher();

	public static DeviceSearchApi getInstance()
	{
		if (instance == null)
		{
			instance = new DeviceSearchApi();
		}
		return instance;
	}

	private DeviceSearchApi()
	{
	}

	public void searchDevice()
	{
		BonjourDeviceScanner.getInstance().startSearch(dispatcher);
		MulticastSearcher.getInstance().search(dispatcher);
	}

	/**
	 * Hands each callback on, on the caller's thread, to a copy of the registered listeners, so a
	 * listener may register or unregister meanwhile.
	 */
	private static class DeviceFoundDispatcher implements IDeviceFound
	{
		private ArrayList<IDeviceFound> listeners()
		{
			return new ArrayList<IDeviceFound>(SenderConst.getDeviceList());
		}

		@Override
		public void onFoundDevice(HashSet<DeviceModel> deviceModels)
		{
			for (IDeviceFound listener : listeners())
			{
				listener.onFoundDevice(deviceModels);
			}
		}

		@Override
		public void onFoundDevice(DeviceModel deviceModel)
		{
			for (IDeviceFound listener : listeners())
			{
				listener.onFoundDevice(deviceModel);
			}
		}

		@Override
		public void onRemoveDevice(HashSet<DeviceModel> deviceModels)
		{
			for (IDeviceFound listener : listeners())
			{
				listener.onRemoveDevice(deviceModels);
			}
		}

		@Override
		public void onClearDevice()
		{
			for (IDeviceFound listener : listeners())
			{
				listener.onClearDevice();
			}
		}

		@Override
		public void onFoundDeviceFail(String message)
		{
			for (IDeviceFound listener : listeners())
			{
				listener.onFoundDeviceFail(message);
			}
		}
	}
}
