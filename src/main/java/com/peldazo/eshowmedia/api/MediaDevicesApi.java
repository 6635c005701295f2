package com.peldazo.eshowmedia.api;

import android.content.Context;
import android.content.Intent;

import com.peldazo.eshowmedia.config.MediaParameter;
import com.peldazo.eshowmedia.config.SenderConst;
import com.peldazo.eshowmedia.control.RecordController;
import com.peldazo.eshowmedia.model.DeviceModel;
import com.peldazo.eshowmedia.net.CommandSender;
import com.peldazo.eshowmedia.service.MediaService;
import com.peldazo.eshowmedia.service.ServiceActivity;

/**
 * Entry point of mirroring: starts the service, starts and stops mirroring to a receiver and
 * changes its settings while it runs.
 */
public class MediaDevicesApi
{
	private static MediaDevicesApi instance;

	public static MediaDevicesApi getInstance()
	{
		if (instance == null)
		{
			instance = new MediaDevicesApi();
		}
		return instance;
	}

	private MediaDevicesApi()
	{
	}

	/**
	 * Call on the main thread: the first RecordController use creates its MediaHandler on the
	 * calling thread's Looper.
	 */
	public void init(Context context, int iconRes, int port)
	{
		SenderConst.HOSTSERVER_PORT = port;
		RecordController.getInstance().loadPreviewBitmap(context, iconRes);
		MediaService.startService(context);
	}

	/**
	 * type is SenderConst.MIRRORINGING (6, no PIN) or SenderConst.MIRRORINGCODE (5, the PIN in
	 * SenderConst.VERIFICATIONCODE); the greeting carries it. ServiceActivity asks for the
	 * capture permission and its ACTION_MEDIA_READY broadcast starts the recording.
	 */
	public void startMirroring(DeviceModel deviceModel, int type)
	{
		CommandSender.getInstance().setMirroringType(type);
		Context context = MediaService.getAppContext();
		Intent intent = new Intent(context, ServiceActivity.class);
		intent.putExtra("deviceModel", deviceModel);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public void stopMirroring()
	{
		RecordController.getInstance().stopRecord();
	}

	public boolean getMirroringState()
	{
		return RecordController.getInstance().isRecording();
	}

	/**
	 * Asks the receiver to show this phone alone.
	 */
	public void singleMirroring()
	{
		RecordController.getInstance().sendCommand(SenderConst.BJ_MSG_FULL_SCREEN);
	}

	public void mirroringResolution(int dimens)
	{
		MediaParameter.getInstance().setDimensVideo(dimens);
		if (RecordController.getInstance().isRecording())
		{
			RecordController.getInstance().restartRecord();
		}
	}
}
