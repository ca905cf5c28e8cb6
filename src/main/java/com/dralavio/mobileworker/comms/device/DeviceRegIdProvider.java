package com.dralavio.mobileworker.comms.device;

/**
 * Interface used by the comms implementation to get a deviceRegId,
 * which identifies this device in the server URL.
 *
 */
public interface DeviceRegIdProvider {

    /**
     * Returns a device registry id.
     *
     * @return Device registry id
     */
    String getDeviceRegId();
}
