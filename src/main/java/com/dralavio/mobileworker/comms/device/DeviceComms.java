/*
 * Specialises the shared HTTP comms for a device. Requests are addressed under a device path built
 * from the configured server URL and the device registration id, and only a 200 status counts as
 * success.
 */
package com.dralavio.mobileworker.comms.device;

import android.content.Context;

import com.dralavio.mobileworker.comms.AbstractComms;
import com.dralavio.mobileworker.comms.AttachmentResourceProvider;
import com.dralavio.mobileworker.comms.CommsConfigurationProvider;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.device.AsyncDeviceComms;
import com.dralavio.mobileworker.comms.async.device.AsyncDeviceCommsApi;

/**
 * HTTP Client that enables communication to the back end
 * on behalf of this device.
 *
 */
public class DeviceComms
        extends AbstractComms
        implements DeviceCommsApi {


	public DeviceComms(CommsConfigurationProvider commsConfigurationProvider, DeviceRegIdProvider deviceRegIdProvider, AttachmentResourceProvider attachmentResourceProvider, Context context) {
		super(context, deviceRegIdProvider, attachmentResourceProvider);
		// Assigned only after super returns, so this provider is still unset while the superclass
		// constructor runs.
		this.commsConfigurationProvider = commsConfigurationProvider;
	}

	@Override
	protected StringBuffer buildBaseUrlBuffer() {
		// A server URL S and registration id 42 give S/mobile/device/42.
		return new StringBuffer(commsConfigurationProvider.getServerUrl()).append("/mobile/device/").append(deviceRegIdProvider.getDeviceRegId());
	}

	/**
     * verify response data from the http operation and return boolean value for correctness of operation.
     */
    @Override
    protected boolean verifyResponse(int statusCode, String responseMessage) throws CommsException {
        // Any other status, 201 and 204 included, throws, so this method never returns false.
        if (statusCode != 200)
            throw new CommsException("Network error - status: " + statusCode + " " + responseMessage);
        return true;

    }

    @Override
    public AsyncDeviceCommsApi asyncComms(AsyncCommsListener listener) {
        // Each call makes a new wrapper, but all wrappers run on the one static thread pool.
        return new AsyncDeviceComms(listener, this );
    }

}
