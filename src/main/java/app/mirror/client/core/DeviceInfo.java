package app.mirror.client.core;

/**
 * A TV found by the broadcast search.
 */
public class DeviceInfo {
    /** @notice the TV's ip address */
    public final String ip;
    /** @notice the TV's service name */
    public final String name;
    /** @notice the address mirroring is started with (the ip) */
    public final String address;
    /** @notice true when the TV asks for a pin code */
    public final boolean isFolder;

    public DeviceInfo(String ip, String name, boolean isFolder) {
        this.ip = ip;
        this.name = name;
        this.address = ip;
        this.isFolder = isFolder;
    }
}
