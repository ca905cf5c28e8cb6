/*
 * Runs the shared asynchronous message operations over any CommsApi with the default pool size,
 * adding no behaviour of its own.
 */
package com.dralavio.mobileworker.comms.async.enduser;

import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.async.AbstractAsyncComms;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;

public class AsyncEndUserComms
        extends AbstractAsyncComms
        implements AsyncEndUserCommsApi {


    public AsyncEndUserComms(AsyncCommsListener listener, CommsApi comms) {
        super(listener, comms);
    }
}
