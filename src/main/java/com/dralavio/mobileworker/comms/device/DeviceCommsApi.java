package com.dralavio.mobileworker.comms.device;

import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.device.AsyncDeviceCommsApi;

/**
 * Low level comms interface for sending and receiving
 * messages to and from the server.
 *
 */
public interface DeviceCommsApi extends CommsApi {

    /**
     * Returns an asynchronous comms API implementation which
     * is used to communicate to server.
     * @param listener Listener that is responsible for handling comm results.
     * @return asynchronous API
     */
    AsyncDeviceCommsApi asyncComms(AsyncCommsListener listener);
}
