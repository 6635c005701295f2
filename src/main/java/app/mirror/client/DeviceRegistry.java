package app.mirror.client;

import app.mirror.client.core.DeviceInfo;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Process-wide list of discovered devices. At most one entry is kept per ip.
 */
public class DeviceRegistry {
    /** The devices; copy-on-write, so iterating is safe. */
    public static CopyOnWriteArrayList<DeviceInfo> devices = new CopyOnWriteArrayList<>();
    /** Guards access to the device list. */
    public static ReentrantLock lock = new ReentrantLock();

    /** @param device device to register (deduplicated by ip) */
    public static void addDevice(DeviceInfo device) {
        // The lock makes the duplicate check and the add one step. The copy-on-write list alone
        // would let two concurrent adds of the same ip both succeed.
        lock.lock();
        try {
            // Skips a device whose ip is already registered.
            for (DeviceInfo dev : devices) {
                // Only ip is compared. A later device with the same ip but another name is
                // dropped.
                if (dev.ip.equals(device.ip)) {
                    return;
                }
            }
            new StringBuilder().append("add device ").append(device.ip).append(" ").append(devices.size()).toString();
            devices.add(device);
        } finally {
            lock.unlock();
        }
    }

    /** @param device device to check for (by ip) @return true if already registered */
    public static boolean containsDevice(DeviceInfo device) {
        lock.lock();
        try {
            for (DeviceInfo dev : devices) {
                if (dev.ip.equals(device.ip)) {
                    return true;
                }
            }
            return false;
        } finally {
            lock.unlock();
        }
    }

    /** @param device device to remove (by ip) */
    public static void removeDevice(DeviceInfo device) {
        // Only the first entry with a matching ip is removed. A missing ip is a no-op.
        DeviceInfo deviceToRemove = null;
        // Finds the matching device, then removes it.
        lock.lock();
        try {
            for (DeviceInfo dev : devices) {
                if (dev.ip.equals(device.ip)) {
                    deviceToRemove = dev;
                    break;
                }
            }
            if (deviceToRemove != null) {
                devices.remove(deviceToRemove);
            }
        } finally {
            lock.unlock();
        }
    }

    /** @return copy-on-write device list (safe for iteration without lock) */
    public static CopyOnWriteArrayList getDevices() {
        // Returns the live list, not a copy. Iteration sees a snapshot, but later changes are
        // visible on the next access.
        return devices;
    }

    /** Clears all devices from the registry under lock */
    public static void clearDevices() {
        lock.lock();
        try {
            devices.clear();
        } finally {
            lock.unlock();
        }
    }
}
