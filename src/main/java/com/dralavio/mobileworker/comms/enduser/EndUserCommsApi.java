/*
 * Extends the general comms contract with a factory for an asynchronous end-user facade that
 * reports to a given listener.
 */
package com.dralavio.mobileworker.comms.enduser;

import com.dralavio.mobileworker.comms.CommsApi;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.enduser.AsyncEndUserCommsApi;

public interface EndUserCommsApi extends CommsApi {

    AsyncEndUserCommsApi asyncComms(AsyncCommsListener listener);


}
