package app.mirror.client.core;

/**
 * A TV found by the broadcast search.
 */
public class DeviceInfo {
    /** The TV's ip address. */
    public final String ip;
    /** The TV's service name. */
    public final String name;
    /** The address mirroring is started with (the ip). */
    public final String address;
    /** True when the TV asks for a pin code. */
    public final boolean pinRequired;

    public DeviceInfo(String ip, String name, boolean pinRequired) {
        this.ip = ip;
        this.name = name;
        this.address = ip;
        this.pinRequired = pinRequired;
    }
}
