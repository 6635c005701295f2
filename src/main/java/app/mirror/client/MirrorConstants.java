package app.mirror.client;

public class MirrorConstants {
    /**
     * Five consecutive ports, 28886 to 28890.
     */
    public static final int port1 = 28886;
    public static final int port2 = 28887;
    public static final int port3 = 28888;
    public static final int port4 = 28889;
    public static final int port5 = 28890;

    public static final int valueZero = 0;
    public static final int valueSix = 6;
    public static final int valueEight = 8;
    public static final int valueNine = 9;
    public static final int valueTen = 10;
    public static final int valueEleven = 11;
    /**
     * 960 by 540 is a 16:9 size.
     */
    public static final int screenWidth = 960;
    public static final int screenHeight = 540;
    /** @notice broadcast address */
    public static final String broadcastAddress = "255.255.255.255";

    public static final float scaleFactor = 40f;
}
