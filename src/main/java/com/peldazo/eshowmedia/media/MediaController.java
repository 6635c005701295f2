/*
 * Defines the contract for a screen-capture sender: it takes a capture grant and its target
 * settings (host, port, server type, FEC), then starts and stops capture.
 */
package com.peldazo.eshowmedia.media;

import android.content.Context;
import android.content.Intent;

public interface MediaController
{
	boolean handleScreenCapture(Context context, Intent data, int dimensVideo);
	
	String getSessionName();

	int getPort();
	
	int getHeight();

	int getWidth();

	void setFecEnabled(boolean enabled);
	
	void setHostIp(String hostIp);

	void setPort(int port);

	void setServerType(int serverType);

	void startCapture();

	void stopCapture();
}
