/*
 * Base for service connections: when a bind succeeds it unwraps the local binder to keep a direct
 * reference to the service, and clears that reference on disconnect. Subclasses call
 * checkServiceState to get a checked exception while no service is held.
 */
package com.dralavio.mobileworker.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.dralavio.mobileworker.manager.device.DeviceInfoManager;

public abstract class MobileWorkerServiceConnectionBase implements ServiceConnection {
    public static final String TAG = "MobileWorkerServiceConn";
    protected MobileWorkerService mwService;

    public class ServiceDisconnectedException extends Exception {
    }

    public void onServiceConnected(ComponentName className, IBinder service) {
        Log.d(TAG, "onServiceConnected");
        // The cast only succeeds for the binder returned by this app's service in the same
        // process.
        this.mwService = ((MobileWorkerService.LocalBinder) service).getService();
        // Logs the result of the null test, so false means a service reference was obtained.
        Log.d(TAG, "mwService " + (this.mwService == null));
    }

    public void onServiceDisconnected(ComponentName name) {
        this.mwService = null;
    }

    protected void checkServiceState() throws ServiceDisconnectedException {
        if (this.mwService == null) {
            throw new ServiceDisconnectedException();
        }
    }

    public DeviceInfoManager getDeviceInfoManager() {
        return this.mwService.getDeviceInfoManager();
    }
}
