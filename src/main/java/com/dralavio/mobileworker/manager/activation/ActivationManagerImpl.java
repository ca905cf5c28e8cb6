/*
 * Keeps the app's activation state as one ActivationToken, loaded from internal storage in
 * initialize and replaced by activate. Activation runs on a new thread: fetch the token, check its
 * application id and validity window, save it, then consume it on the server. Each outcome is
 * reported to the listener from that thread. The in-memory token changes only after consume
 * succeeds, and the stored file is erased if consume fails.
 */
package com.dralavio.mobileworker.manager.activation;

import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.CODE_EXPIRED;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.CODE_NOT_VALID_YET;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.DEFAULT;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.NO_APPLICATION;

import android.util.Log;

import com.dralavio.mobileworker.common.model.ActivationToken;
import com.dralavio.mobileworker.manager.storage.InternalStorageManager;
import com.dralavio.mobileworker.service.MobileWorkerService;

import java.util.Date;

public class ActivationManagerImpl implements ActivationManager {
	private static final String ACTIVATION_TOKEN_FILE_NAME = "activation_token.data";

	public static final String TAG = "ActivationManagerImpl";
	
	// application ID used in activation validation
	private String appId;
	
	// activation token
	private ActivationToken activationToken;

	private ActivationGateway activationGateway;
	
	private InternalStorageManager storageManager;

	// ======================================================================
	// Manager interface
	// ====================================================================== 

	@Override
	public void initialize(MobileWorkerService service) {
		// Compared case-insensitively with the token's application id during activate.
		this.appId = "mobile_worker";

		storageManager = service.getStorageManager();
		
		activationGateway = new ActivationGateway(service.getApplicationContext());		
		// Restores a token saved by an earlier activation; isActivated is true after startup only
		// if this read yields a non-null token.
		activationToken = (ActivationToken) storageManager.readObject(ACTIVATION_TOKEN_FILE_NAME);
	}

	@Override
	public void terminate() {
	}
	
	// ======================================================================
	// ActivationManager interface
	// ======================================================================
	
	@Override
	public void activate(final String activationCode, final ActivationListener listener) {
		// run activation in background
		new Thread(new Runnable() {
			@Override
			public void run() {
				// First, call the WS to retrieve the token corresponding to the activation code
				ActivationToken token = null;
				try {
					token = activationGateway.getActivationToken(activationCode);
				} catch (ActivationException e) {
					e.printStackTrace();
					// Gateway reasons such as NO_MATCH or CODE_USED are passed on unchanged.
					listener.onActivationFailure(e.getReason());
					return;
				}
				if (token.getApplicationId().equalsIgnoreCase(appId) == false) {
					Log.w(TAG, "Application id in activation token doesn't match internal app_id");
					listener.onActivationFailure(NO_APPLICATION);
					return;
				}
				
				// Uses device time: a start after now gives CODE_NOT_VALID_YET, an expiry before
				// now gives CODE_EXPIRED, and a start or expiry equal to now passes.
				Date now = new Date();
				
				if (token.getStart().after(now)){
					Log.w(TAG, "Activation Token not valid yet");
					listener.onActivationFailure(CODE_NOT_VALID_YET);
					return;
				}
				
				if (token.getExpiry().before(now)){
					Log.w(TAG, "Activation Token expired");
					listener.onActivationFailure(CODE_EXPIRED);
					return;
				}
				
				// Saved before consuming, so a failed write stops the process before the server
				// marks the code as used.
				if (storageManager.writeObject(token, ACTIVATION_TOKEN_FILE_NAME) == false) {
					Log.w(TAG, "Could not store the activation token");
					Log.d("ACTIVATION","Cannot write!");
					listener.onActivationFailure(DEFAULT);
					return;
				}
				

				
				// Second, call the WS to consume the token                    
				try {
					activationGateway.consumeActivationToken(token);
					
					// Set only after consume succeeds, so getActivationToken and isActivated never
					// see a token the server refused to consume.
					activationToken = token;
				
					listener.onActivationSuccess(ActivationManagerImpl.this, token);
					
				} catch (ActivationException e) {
					// delete activation token
					e.printStackTrace();
					
					// Removes the file written above so a restart does not load an unconsumed
					// token.
					storageManager.eraseFile(ACTIVATION_TOKEN_FILE_NAME);
					listener.onActivationFailure(e.getReason());
				}
			}	
		}).start();
	}

	@Override
	public ActivationToken getActivationToken() {
		return activationToken;
	}
	
	@Override
	public void resetActivation() {
		// Simply deletes token, which can later be replaced with a valid one from token activation
		storageManager.eraseFile(ACTIVATION_TOKEN_FILE_NAME);
		
		// Clears memory as well as disk so that isActivated returns false at once.
		activationToken = null;
	}
	
	@Override
	public boolean isActivationTokenExpired() {
		Date now = new Date();
		
		// Dereferences the token without a null check, so call this only when isActivated is true.
		// A token that expires exactly now counts as not expired.
		return activationToken.getExpiry().compareTo(now) < 0;
	}
	
	@Override
	public boolean isActivated() {
		return activationToken != null;
	}
}
