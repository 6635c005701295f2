package com.peldazo.eshowmedia.listener;

import com.peldazo.eshowmedia.model.DeviceModel;

import java.util.HashSet;

/**
 * Discovery callbacks; they may arrive on any thread.
 */
public interface IDeviceFound
{
	void onFoundDevice(HashSet<DeviceModel> deviceModels);

	void onFoundDevice(DeviceModel deviceModel);

	void onRemoveDevice(HashSet<DeviceModel> deviceModels);

	void onClearDevice();

	void onFoundDeviceFail(String message);
}
