package com.peldazo.eshowmedia.listener;

/**
 * Events of a running mirroring connection.
 */
public interface IConnection
{
	void onDisconnection(String reason);

	void onKickOff(String reason);

	void onBoundary();

	void onNetDisconnect();
}
