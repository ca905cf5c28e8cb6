package com.dralavio.mobileworker.comms.async.device;

import com.dralavio.mobileworker.comms.async.AsyncCommsApi;

/**
 * Asynchronous comms API used for sending and receiving messages
 * to and from server.
 *
 */
public interface AsyncDeviceCommsApi extends AsyncCommsApi {



}
