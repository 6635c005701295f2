package com.peldazo.eshowmedia.listener;

/**
 * The receiver's audio commands and the end of the media session.
 */
public interface AudioListener
{
	void onStartAudio();

	void onStopAudio();

	void onMediaStop();
}
