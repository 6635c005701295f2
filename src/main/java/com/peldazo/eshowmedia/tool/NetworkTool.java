/*
 * Answers whether Wi-Fi, or any network, is connected, by reading NetworkInfo from the
 * ConnectivityManager of a context, through one instance made on first use.
 */
package com.peldazo.eshowmedia.tool;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.peldazo.eshowmedia.service.MediaService;

/**
 * Connectivity checks for discovery and the service's connectivity receiver.
 */
public class NetworkTool
{
	private static NetworkTool instance;

	/**
	 * Made on the first call and reused after it; the private constructor leaves this as the only
	 * way to get one.
	 */
	public static NetworkTool instance()
	{
		if (instance == null)
		{
			instance = new NetworkTool();
		}
		return instance;
	}

	private NetworkTool()
	{
	}

	public boolean isWifiConnected(Context context)
	{
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getNetworkInfo gives null for a network type the device does not support, so no Wi-Fi
		// reads as not connected.
		NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return info != null && info.isConnected();
	}

	/**
	 * Any connected network counts; the context is MediaService.getAppContext().
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager manager = (ConnectivityManager) MediaService.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, which reads as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
