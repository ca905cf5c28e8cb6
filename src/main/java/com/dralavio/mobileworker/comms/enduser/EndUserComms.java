/*
 * Configures the shared comms base for one end-user account. The constructor hands the context,
 * device registration id and attachment providers to the superclass and keeps the configuration
 * and username providers. buildBaseUrlBuffer reads those providers to form a per-user URL,
 * verifyResponse accepts only HTTP 200, and asyncComms wraps this instance in an asynchronous
 * facade.
 */
package com.dralavio.mobileworker.comms.enduser;

import android.content.Context;

import com.dralavio.mobileworker.comms.AbstractComms;
import com.dralavio.mobileworker.comms.AttachmentResourceProvider;
import com.dralavio.mobileworker.comms.CommsConfigurationProvider;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.UsernameProvider;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.enduser.AsyncEndUserComms;
import com.dralavio.mobileworker.comms.async.enduser.AsyncEndUserCommsApi;
import com.dralavio.mobileworker.comms.device.DeviceRegIdProvider;

public class EndUserComms extends AbstractComms implements EndUserCommsApi {

	private UsernameProvider endUserIdProvider;
	
	
	public EndUserComms(CommsConfigurationProvider commsConfigurationProvider, DeviceRegIdProvider deviceRegIdProvider, UsernameProvider endUserIdProvider, AttachmentResourceProvider attachmentResourceProvider, Context context) {
		super(context, deviceRegIdProvider, attachmentResourceProvider);
		// Assigns the provider field inherited from the superclass, after super has run.
		this.commsConfigurationProvider=commsConfigurationProvider;
		this.endUserIdProvider=endUserIdProvider;
	}
	
	
	/**
	 * Reads both providers on every call, so a changed server URL or username shows in the next
	 * URL; server URL S with username u gives S/mobile/enduser/u.
	 */
	protected StringBuffer buildBaseUrlBuffer() {
    	return new StringBuffer(commsConfigurationProvider.getServerUrl())
			    				.append("/mobile/enduser/")
			    				.append(endUserIdProvider.getUsername());
    }
        
	/**
	 * Never returns false: 200 yields true and any other status throws, e.g. 404 with reason Not
	 * Found gives "Network error - status: 404 Not Found".
	 */
	protected boolean verifyResponse(int statusCode, String reason) throws CommsException {
    	boolean res = true;
    	switch (statusCode) {
			case 200:
				res = true;
				break;
			default:
				throw new CommsException("Network error - status: " + statusCode + " " + reason);
		}
    	return res;
    }


    @Override
    public AsyncEndUserCommsApi asyncComms(AsyncCommsListener listener) {
        return new AsyncEndUserComms(listener, this);
    }
}
