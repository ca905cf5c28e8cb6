/*
 * Binds the shared asynchronous message operations to a DeviceCommsApi, using the default pool
 * size and adding nothing of its own.
 */
package com.dralavio.mobileworker.comms.async.device;

import com.dralavio.mobileworker.comms.async.AbstractAsyncComms;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.device.DeviceCommsApi;

public class AsyncDeviceComms
        extends AbstractAsyncComms
        implements AsyncDeviceCommsApi {


    public AsyncDeviceComms(AsyncCommsListener listener, DeviceCommsApi comms) {
        super(listener, comms);
    }
}
