/*
 * Shared constants for the mirror client: port numbers for the control, pen, key, frame and upload
 * channels, integer message codes, a 960x540 screen size and a broadcast address.
 */
package app.mirror.client;

public class MirrorConstants {
    public static final int controlPort = 28886;
    public static final int penPort = 28887;
    public static final int keyPort = 28888;
    public static final int framePort = 28889;
    public static final int uploadPort = 28890;

    public static final int msgUpdateFrame = 0;
    public static final int msgHideClear = 6;
    public static final int msgServiceTimeout = 8;
    public static final int msgExit = 9;
    public static final int msgHideTools = 10;
    public static final int msgShowLoading = 11;
    public static final int screenWidth = 960;
    public static final int screenHeight = 540;
    /** The broadcast address. */
    public static final String broadcastAddress = "255.255.255.255";

    public static final float scaleFactor = 40f;
}
