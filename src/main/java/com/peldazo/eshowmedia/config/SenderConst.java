/*
 * Holds process-wide codes and mutable statics for the mirroring sender: message codes handled by
 * MediaHandler, permission request codes, FEC parameters and branding values. It also keeps the
 * listener lists that MediaHandler walks to notify the app. The FEC K and R values are picked at
 * class load from FEC_KR_VAL_ARRAY using FEC_LEVEL. The static block at the end then sets
 * credentials and names for ODM_CUSTOMER_CHANNEL. Listener lists are filled by the add methods and
 * emptied by the remove methods, while registered activities are finished in bulk or by class.
 */
package com.peldazo.eshowmedia.config;

import android.app.Activity;

import com.peldazo.eshowmedia.listener.AudioListener;
import com.peldazo.eshowmedia.listener.IConnection;
import com.peldazo.eshowmedia.listener.IDeviceFound;
import com.peldazo.eshowmedia.listener.IMirroring;

import java.util.ArrayList;

public class SenderConst
{
	/**
	 * The meaning of this value is not shown here, so keep it unchanged.
	 */
	public static int MEDIA_START_RECORD = 12289;

	public static String VERIFICATIONCODE = null;

	public static String APP_ID = "YOUR_APP_ID";

	public static String API_TOKEN = "YOUR_API_TOKEN";

	// Target port to communicate with
	public static int HOSTSERVER_PORT = 10000;

	// Probed by BonjourDeviceScanner when Wi-Fi is off; runs and tests point it at this machine
	public static String AP_FALLBACK_HOST_IP = "192.168.118.1";

	public static final String ACTION_SYSTEM_LANGUAGE_CHANGE = "com.example.eshowpro.ACTION_SYSTEM_LANGUAGE_CHANGE";
	public static final String ACTION_MEDIA_READY = "com.example.eshowpro.ACTION_MEDIA_READY";

	/**
	 * Default returned by MediaParameter.IsHwAccEncoderEnabled when no value has been stored.
	 */
	public static boolean USE_HWACC_ENCODER = true;

	/**
	 * Each row is one FEC level and holds AP K, AP R, WLAN K and WLAN R in that order. Level 2
	 * picks row 1, {16,2,15,5}, which gives AP K=16, AP R=2, WLAN K=15 and WLAN R=5.
	 */
	public static final int[][] FEC_KR_VAL_ARRAY = {{8,1,10,2},{16,2,15,5},{16,3,16,6}};
	public static int FEC_LEVEL = 2;

	public static boolean ENABLE_FEC = true;

	/**
	 * Computed once at class initialization from the FEC_LEVEL set above, so later changes to
	 * FEC_LEVEL or to the stored level do not update these four values. FEC_LEVEL must be 1 to 3
	 * here, or class initialization fails with an index error.
	 */
	public static int FEC_OVER_AP_K_VAL = FEC_KR_VAL_ARRAY[FEC_LEVEL - 1][0];
	public static int FEC_OVER_AP_R_VAL = FEC_KR_VAL_ARRAY[FEC_LEVEL - 1][1];
	public static int FEC_OVER_WLAN_K_VAL = FEC_KR_VAL_ARRAY[FEC_LEVEL - 1][2];
	public static int FEC_OVER_WLAN_R_VAL = FEC_KR_VAL_ARRAY[FEC_LEVEL - 1][3];

	private static String odmBcName = "ESHOW";
	public static final int BJ_MSG_ASTART_SHARE = 21;
	public static final int BJ_MSG_ASTOP_SHARE = 22;
	public static final int BJ_MSG_CONNECTION_OVERFLOW = 25;
	public static final int BJ_MSG_ENCODER_RESET = 32;
	public static final int BJ_MSG_FULL_SCREEN = 24;
	public static final int BJ_MSG_GREETING = 153;
	public static final int BJ_MSG_HOSTINFO = 48;

	public static final int BJ_MSG_QUIT = 23;

	public static final int BJ_MSG_REQ_PIN_CODE = 85;

	public static final int BJ_MSG_TICK = 102;

	public static final int BJ_MSG_VSTART_SHARE = 19;

	public static final int BJ_MSG_VSTOP_SHARE = 20;

	public static final int CAMEDR_DEVICE = 2;

	public static final int CAMERA_DEVICE_PERMISSION_REQUEST = 100;
	public static final int MULTI_DEVICE_PERMISSION_REQUEST = 101;

	public static final int FINE_LOCATION_PERMISSION_REQUEST = 103;

	/**
	 * Mutable and public; nothing in this class reads or writes it.
	 */
	public static boolean WaitScreenRecorderToStop = false;
	public static final int EXIT_SCREEN = 3;
	public static final int MEDIA_CMD_BJ01_DISCONNECTION = 0;
	public static final int MEDIA_CMD_INNER_HOSTPORT = 4097;

	public static final int MEDIA_DEVICE = 0;

	public static final int MEDIA_TASK_BJ01_STOPVIDEOED = 8198;
	public static final int MEDIA_TASK_DISPLAY_PAUSED = 8195;
	public static final int MEDIA_TASK_DISPLAY_TEARDOWN = 8197;

	public static final int MEDIA_TASK_PLAYER = 8194;

	public static final int MEDIA_TASK_ROTATION = 8193;

	public static final int MIRROR_IMAGE = 1;

	/**
	 * Shares the value 5 with TV_MIRROR, so the two cannot be told apart in a switch.
	 */
	public static final int MIRRORINGCODE = 5;
	public static final int TV_MIRROR = 5;

	public static final int MIRRORINGING = 6;

	public static final int ODM_ESHOW = 1;
	public static final int ODM_MR = 2;

	public static final int REQUEST_CODE = 111;

	public static final int SERVER_ANDROID_RECV = 10;

	public static final int SERVER_LINUX = 12;

	public static final int SERVER_WIN_RECV = 11;

	public static final int SINGLE_SCREEN = 4;

	public static final String TAG = "IPTAG";
	public static boolean FORCE_PROP_SCALE = false;
	public static final int REQUEST_DIALOG_PERMISSION = 102;

	/**
	 * Public and mutable, so callers can change these lists directly as well as through the add
	 * and remove methods.
	 */
	public static ArrayList<IDeviceFound> deviceList = new ArrayList<IDeviceFound>();
	public static ArrayList<IConnection> connections = new ArrayList<IConnection>();
	public static ArrayList<AudioListener> audios = new ArrayList<AudioListener>();
	public static ArrayList<IMirroring> mirrorings = new ArrayList<IMirroring>();
	private static ArrayList<Activity> activities = new ArrayList<Activity>();

	/**
	 * Filled only by addActivitys and finished only by clearActivity.
	 */
	private static ArrayList<Activity> pendingActivities = new ArrayList<Activity>();

	public static void addActivity(Activity activity)
	{
		activities.add(activity);
	}

	/**
	 * Adds to the pending list, not to the list used by killActivity and removeActivity.
	 */
	public static void addActivitys(Activity activity)
	{
		pendingActivities.add(activity);
	}

	public static void addAudio(AudioListener audio)
	{
		SenderConst.audios.add(audio);
	}

	public static void addConnection(IConnection connection)
	{
		SenderConst.connections.add(connection);
	}

	public static void addDeviceList(IDeviceFound device)
	{
		SenderConst.deviceList.add(device);
	}

	public static void addMirroring(IMirroring mirroring)
	{
		SenderConst.mirrorings.add(mirroring);
	}

	/**
	 * Finishes every registered activity, then every pending one. Neither list is emptied, so the
	 * Activity references stay held.
	 */
	public static void clearActivity()
	{
		removeActivity();
		for (int i = 0; i < pendingActivities.size(); i++)
		{
			Activity c = pendingActivities.get(i);
			c.finish();
		}
	}

	public static ArrayList<AudioListener> getAudios()
	{
		return audios;
	}

	public static ArrayList<IConnection> getConnections()
	{
		return connections;
	}

	public static ArrayList<IDeviceFound> getDeviceList()
	{
		return deviceList;
	}

	public static ArrayList<IMirroring> getMirrorings()
	{
		return mirrorings;
	}

	/**
	 * The match is exact and case-sensitive: "Eshow" becomes "ESHOW", "Q-Share" becomes "BJB", and
	 * any other name, for example "eshow", is returned unchanged.
	 */
	public static String getOdmBcName() {
		if (odmBcName == null) {
			return "";
		}
		switch (odmBcName) {
			case "Eshow":
				return "ESHOW";
			case "Q-Share":
				return "BJB";
			default:
				return odmBcName;
		}
	}

	/**
	 * Compares the exact runtime class, so instances of a subclass of cls are not finished.
	 */
	public static void killActivity(Class<?> cls)
	{
		for (int i = 0; i < activities.size(); i++)
		{
			Activity c = activities.get(i);
			if (c.getClass().equals(cls))
			{
				c.finish();
			}
		}
	}

	/**
	 * Finishes every registered activity but keeps them in the list.
	 */
	public static void removeActivity()
	{
		for (int i = 0; i < activities.size(); i++)
		{
			Activity c = activities.get(i);
			c.finish();
		}

	}

	/**
	 * Clears the whole list; there is no way to remove a single listener.
	 */
	public static void removeAudio()
	{
		audios.clear();
	}

	public static void removeConnection()
	{
		connections.clear();
	}

	public static void removeDeviceList()
	{
		deviceList.clear();
	}

	public static void removeMirrorings()
	{
		mirrorings.clear();
	}

	/**
	 * Null and empty names are ignored and the previous name is kept; the equals call comes first,
	 * so a null name does not throw.
	 */
	public static void setOdmBcName(String name) {
		if (!"".equals(name) && name != null) {
			odmBcName = name;
		}
	}

	/**
	 * These initializers must stay above the static block, because Java runs static initializers
	 * in textual order and the block overwrites these values.
	 */
	public static int ODM_CUSTOMER_CHANNEL = SenderConst.ODM_ESHOW;
	public static String ODM_NAME = "ESHOW";
	public static String ODM_QRCODE_SCHEMES = "eshwcast";

	static {
		// With the default ODM_ESHOW, the first case writes the same values the fields already
		// hold. A channel matching neither case leaves the field initializers in place.
		switch (SenderConst.ODM_CUSTOMER_CHANNEL) {
			case ODM_ESHOW: {
				SenderConst.APP_ID = "YOUR_APP_ID";
				SenderConst.API_TOKEN = "YOUR_API_TOKEN";
				SenderConst.ODM_NAME = "ESHOW";
				SenderConst.ODM_QRCODE_SCHEMES = "eshwcast";
				break;

			}

			case ODM_MR: {
				SenderConst.APP_ID = "YOUR_MR_APP_ID";
				SenderConst.API_TOKEN = "YOUR_MR_API_TOKEN";
				SenderConst.ODM_NAME = "MR";
				SenderConst.ODM_QRCODE_SCHEMES = "mrcast";
				break;
			}
		}
	}
}
