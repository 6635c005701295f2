/*
 * Stores the mirroring settings in a private SharedPreferences file named "emedias", through a
 * singleton that is created on first use. The constructor takes the application context from
 * MediaService, so that context must be usable on the first getInstance call. The getters fall
 * back to SenderConst defaults when a key was never written. Each setter opens a fresh editor and
 * commits synchronously, so the value is on disk when the call returns.
 */
package com.peldazo.eshowmedia.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.peldazo.eshowmedia.service.MediaService;

/**
 * Central storage for runtime parameter of the mirroring components.
 */
public class MediaParameter
{

	private static final String KEY_DIMENS_VIDEO = "dimens_video";

	private static final String KEY_F_LEVEL = "f_level";

	private static final String KEY_HOST_IP = "host_ip";
	private static final String KEY_PERMISSION = "permission";
	private static final String KEY_PROP_SCALE = "prop_scale";
	private static final String KEY_HW_ACC_ENC = "hw_acc_enc";

	/**
	 * Static, yet assigned inside the constructor, so it stays null until the first getInstance
	 * call.
	 */
	private static Context context = null;
	private static MediaParameter instance = null;
	/**
	 * Replaced on every setter call; it keeps no pending edits between calls.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;

	private MediaParameter()
	{
		context = MediaService.getAppContext();
		preferences = context.getSharedPreferences("emedias", Context.MODE_PRIVATE);


	}

	/**
	 * The first call builds the instance, and each later call returns that same object.
	 */
	public static MediaParameter getInstance()
	{
		if (instance == null)
		{
			instance = new MediaParameter();
		}
		return instance;
	}
	
	public void EnableHwAccEncoder(Boolean flag)
	{
		editor = preferences.edit();
		editor.putBoolean(KEY_HW_ACC_ENC, flag);
		editor.commit();
	}

	public boolean IsAlwaysPropScale() {
		// The default is read from SenderConst.FORCE_PROP_SCALE on each call, so changing that
		// static changes the answer for an unset key.
		return preferences.getBoolean(KEY_PROP_SCALE, SenderConst.FORCE_PROP_SCALE);
	}

	public boolean IsHwAccEncoderEnabled() {
		return preferences.getBoolean(KEY_HW_ACC_ENC, SenderConst.USE_HWACC_ENCODER);
	}
	
	public boolean getAllowReadData() {
		return preferences.getBoolean(KEY_PERMISSION, false);
	}

	public int getDimensVideo() {
		// Unset means 1; MediaHandler stores 1 for TV_MIRROR and 0 for MIRRORINGING.
		return preferences.getInt(KEY_DIMENS_VIDEO, 1);
	}

	public int getFecLevel() {
		// Unset means SenderConst.FEC_LEVEL, which is 2 unless that static has been changed.
		return preferences.getInt(KEY_F_LEVEL, SenderConst.FEC_LEVEL);
	}

	public void saveAllowReadData(boolean isAllow) {
		editor = preferences.edit();
		editor.putBoolean(KEY_PERMISSION, isAllow);
		editor.commit();
	}	
	
	
	public void setAlwaysPropScale(Boolean flag) {
		editor = preferences.edit();
		editor.putBoolean(KEY_PROP_SCALE,flag);
		editor.commit();
	}

	public void setDimensVideo(int value) {
		editor = preferences.edit();
		editor.putInt(KEY_DIMENS_VIDEO,value);
		editor.commit();
	}

	public void setFecLevel(int level) {
		editor = preferences.edit();
		editor.putInt(KEY_F_LEVEL,level);
		editor.commit();
	}
}
