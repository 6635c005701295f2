package com.peldazo.eshowmedia.listener;

/**
 * Outcome of a mirroring start, as the receiver answers it.
 */
public interface IMirroring
{
	void onMirroringSucess();

	void onMirroringFail(String message);

	void onPinCodeRequest();
}
