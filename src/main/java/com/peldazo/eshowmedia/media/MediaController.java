package com.peldazo.eshowmedia.media;

import android.content.Context;
import android.content.Intent;

public interface MediaController
{
	boolean handleScreenCapture(Context context, Intent data, int odm_channel);
	
	String getSessionName();

	int getStatus();
	
	int getHeight();

	int getWidth();

	void setFecEnabled(boolean is_on);
	
	void setHostIp(String hostIp);

	void setPort(int port);

	/**
	 * MediaHandler passes the server type here, taken from the MEDIA_CMD_INNER_HOSTPORT message.
	 */
	void setStatus(int server_type);

	void startCapture();

	void stopCapture();
}
