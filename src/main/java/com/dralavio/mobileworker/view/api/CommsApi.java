/*
 * Exposes messaging to page script: inbox reads and deletes, listing, fetching and deleting server
 * messages, immediate and retrying sends, and queue inspection, each under the calling app's id.
 * Asynchronous results come back through CommsManagerListener callbacks. These build a JavaScript
 * call such as "callback(json)" or "callback()" and run it in the web view. Overloads without a
 * mode string use MessageHandler.Mode.SESSION. A mode string must match a Mode constant name
 * exactly, since valueOf throws IllegalArgumentException otherwise. ApiCommsListener decides which
 * send failures reach script and sends a missing-session failure to the main activity.
 */
package com.dralavio.mobileworker.view.api;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonSyntaxException;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.common.model.comm.ObjectPayload;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.comms.queue.QueueException;
import com.dralavio.mobileworker.comms.session.SessionNotFoundException;
import com.dralavio.mobileworker.manager.comms.CommsManagerListener;
import com.dralavio.mobileworker.manager.comms.MessageHandler;
import com.dralavio.mobileworker.service.ActivityRegister;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase;
import com.dralavio.mobileworker.service.MobileWorkerServiceConnectionBase.ServiceDisconnectedException;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.io.ByteArrayInputStream;
import java.util.Collection;

public class CommsApi extends AbstractMobileWorkerApi {
	public static final boolean SEND_ONLY_ON_WIFI_DEFAULT = false;
	public static final String TAG = "CommsApi";

	public CommsApi(WorkflowAppWebView workflowAppWebView) {
		super(workflowAppWebView);
	}

	@JavascriptInterface
	public void registerForMessageNotification(String messageType, String callbackFunction) {
		// The callback name is handed to the connection together with the app id and message type.
		serviceConnection.registerForNotification(getAppId(), messageType, callbackFunction);
	}

	@JavascriptInterface
	public String checkInboxMessages() {
		try {
			return JsonUtils.toJson(serviceConnection.getInboxMessagesForApp(getAppId()));
		} catch (MobileWorkerServiceConnectionBase.ServiceDisconnectedException sde) {
			Log.e(TAG, "ServiceDisconnectedException...", sde);
			// A disconnected service gives script an empty string instead of JSON, so callers must
			// handle both.
			return "";
		}
	}

	@JavascriptInterface
	public void deleteInboxMessage(String messageId) {
		try {
			serviceConnection.deleteInboxMessage(getAppId(), messageId);
		} catch (ServiceDisconnectedException sde) {
			// A disconnected service is only logged; script gets no sign that the delete failed.
			Log.e(TAG, "cannot remove message", sde);
		}
	}

	@JavascriptInterface
	public void listServerMessages(final String callbackFunction){
		// Defaults to SESSION mode.
		listServerMessages(callbackFunction, MessageHandler.Mode.SESSION.toString());
	}

	@JavascriptInterface
	public void listServerMessages(final String callbackFunction, String modeString){
		serviceConnection.fetchServerMessagesForApp(getAppId(), new CommsManagerListener<Collection<Payload>>() {
			@Override
			public void onRequestSuccess(Collection<Payload> result) {
				// The callback name is joined as code with the result JSON as its argument, so the
				// name onList becomes onList(<json>).
				workflowAppWebView.runJavascript(callbackFunction + "(" + JsonUtils.toJson(result) + ")");
			}

			@Override
			public void onRequestFailure(CommsException exception) {
				// Failure calls the same function with no argument, so script tells the two cases
				// apart by whether an argument arrived.
				workflowAppWebView.runJavascript(callbackFunction +"()");
			}
		},MessageHandler.Mode.valueOf(modeString));
	}

	@JavascriptInterface
	public void getServerMessage(String messageId, final String callbackFunction){
		getServerMessage(messageId, callbackFunction, MessageHandler.Mode.SESSION.toString());
	}

	@JavascriptInterface
	public void getServerMessage(String messageId, final String callbackFunction, String modeString){
		serviceConnection.fetchServerMessageForApp(messageId,getAppId(), new CommsManagerListener<Payload>() {
			@Override
			public void onRequestSuccess(Payload result) {
				// Same pattern as the list call: the name is joined with the payload JSON as its
				// single argument.
				workflowAppWebView.runJavascript(callbackFunction + "(" + JsonUtils.toJson(result) + ")");
			}

			@Override
			public void onRequestFailure(CommsException exception) {
				workflowAppWebView.runJavascript(callbackFunction + "()");
			}
		},MessageHandler.Mode.valueOf(modeString));
	}

	@JavascriptInterface
	public void deleteServerMessage(String messageId, final String callbackFunction){
		deleteServerMessage(messageId, callbackFunction, MessageHandler.Mode.SESSION.toString());
	}

	@JavascriptInterface
	public void deleteServerMessage(String messageId, final String callbackFunction, String modeString){
		serviceConnection.deleteServerMessage(getAppId(), messageId, new CommsManagerListener<Void>() {
			@Override
			public void onRequestSuccess(Void result) {
				// The success callback is optional here: a null or empty name skips it.
				if (callbackFunction != null && callbackFunction.length() > 0) {
					workflowAppWebView.runJavascript(callbackFunction + "()");
				}
			}

			@Override
			public void onRequestFailure(CommsException exception) {
				// Failure calls no script function; the view shows a message to the user instead.
				Log.w(TAG, "Cannot delete server message", exception);
				workflowAppWebView.displayMessage("Couldn't delete the message. Please try again.");
			}
		},MessageHandler.Mode.valueOf(modeString));
	}

	@JavascriptInterface
	public void sendMessage(String payloadString, String successCallbackName, String failedCallbackName) {
		// The delegate logs the same line again, so each call through this overload logs twice.
		Log.d(TAG,"sendMessage appId = " + getAppId() + "  payloadString = " + payloadString);
		sendMessage(payloadString, successCallbackName, failedCallbackName,MessageHandler.Mode.SESSION.toString());
	}

	@JavascriptInterface
	public void sendMessage(String payloadString, String successCallbackName, String failedCallbackName,String modeString) {
		Log.d(TAG,"sendMessage appId = " + getAppId() + "  payloadString = " + payloadString);
		try {
			// Malformed JSON makes buildPayload throw JsonSyntaxException, caught below. queued is
			// false here, so every failure other than a missing session reaches the failed
			// callback.
			Payload message = JsonUtils.buildPayload(new ByteArrayInputStream(payloadString.getBytes()));
			serviceConnection.sendMessage(message, getAppId(), new ApiCommsListener(false,failedCallbackName,successCallbackName), MessageHandler.Mode.valueOf(modeString));
		} catch (JsonSyntaxException jsonSyntaxException) {
			Log.w(TAG, "Unable to deserialize Json : " + jsonSyntaxException.getMessage());
			// A parse error reaches script only through the failed callback, and only when one was
			// named.
			if (failedCallbackName != null) {
				workflowAppWebView.runJavascript(failedCallbackName + "()");
			}
		} catch (ServiceDisconnectedException sde) {
			Log.e(TAG, "Cannot send message !", sde);
			// A disconnected service is shown to the user, not reported to either callback.
			workflowAppWebView.displayMessage("Couldn't send the message. Please try again.");
		}
	}

	@JavascriptInterface
	public void sendMessageAndRetry(String message, String successJsCallback, String errorJsCallback, int retryInterval, int maxSendTries, boolean sendOnlyOnWifi) {
		// Defaults to SESSION mode.
		sendMessageAndRetry(message,successJsCallback,errorJsCallback,retryInterval,maxSendTries,sendOnlyOnWifi, MessageHandler.Mode.SESSION.toString());
	}

	@JavascriptInterface
	public void sendMessageAndRetry(String message, String successJsCallback, String errorJsCallback, int retryInterval, int maxSendTries, boolean sendOnlyOnWifi,String modeString) {
		// Defaults unattended to false.
		sendMessageAndRetry(message,successJsCallback,errorJsCallback,retryInterval,maxSendTries,sendOnlyOnWifi,modeString,false);
	}

	@JavascriptInterface
	public void sendMessageAndRetry(String message, String successJsCallback, String errorJsCallback,
									int retryInterval, int maxSendTries, boolean sendOnlyOnWifi,
									String modeString, boolean unattended) {
		try {
			Payload payload = JsonUtils.buildPayload(new ByteArrayInputStream(message.getBytes()));

			// queued is true, so a later failure reaches the error callback only when it is a
			// QueueException.
			serviceConnection.sendMessageAndRetry(payload, getAppId(), new ApiCommsListener(true,errorJsCallback,successJsCallback), retryInterval, maxSendTries, sendOnlyOnWifi,unattended, MessageHandler.Mode.valueOf(modeString));
		} catch (ServiceDisconnectedException sde) {
			Log.e(TAG, "Cannot send message !", sde);
			workflowAppWebView.displayMessage("Couldn't send the message. Please try again.");
		}
		catch (JsonSyntaxException jsonSyntaxException) {
			Log.w(TAG, "Unable to deserialize Json : " + jsonSyntaxException.getMessage());
			if (errorJsCallback != null) {
				workflowAppWebView.runJavascript(errorJsCallback + "()");
			}
		}
	}

	@JavascriptInterface
	public void sendMessageAndRetryPopulatedWithCapturedMedia(String payloadString,
			String successCallbackName, String failedCallbackName,
			int retryInterval, int maxRetryCount, boolean sendOnlyOnWifi, boolean incompleteWithoutRequested,boolean unattended) {
		try {
			Log.v(TAG, "sendMessageAndRetryPopulatedWithCapturedMedia");
			// Builds an ObjectPayload, and the capture manager then fills it with captured media;
			// incompleteWithoutRequested is passed through unchanged.
			ObjectPayload message = JsonUtils.buildObjectPayload(new ByteArrayInputStream(payloadString.getBytes()));
			serviceConnection.getCaptureManager().populatePayload(message, incompleteWithoutRequested);
			// If no attachment descriptors were added, the message is dropped with only a log and
			// neither callback runs.
			if (message.getAttachmentDescriptors() == null
					|| message.getAttachmentDescriptors().isEmpty()) {
				Log.w(TAG, "No attachment was added to the payload, it will not be sent");
			} else {
				// Always sends in SESSION mode, since this method takes no mode.
				serviceConnection.sendMessageAndRetry(message, getAppId(), new ApiCommsListener(true,failedCallbackName,successCallbackName), retryInterval, maxRetryCount, sendOnlyOnWifi,unattended, MessageHandler.Mode.SESSION);
			}
		}catch (ServiceDisconnectedException sde) {
			Log.e(TAG, "Cannot send message !", sde);
			workflowAppWebView.displayMessage("Couldn't send the message. Please try again.");
		}catch (JsonSyntaxException jsonSyntaxException) {
			// Unlike the other senders, a parse error here calls no callback.
			Log.w(TAG, "Unable to deserialize Json : " + jsonSyntaxException.getMessage());
		}
	}

	@JavascriptInterface
	public int getCurrentQueueSize() {
		return serviceConnection.getCurrentQueueSize(getAppId());

	}
	
	@JavascriptInterface
	public String listQueue(){
		// The app's queue comes back to script serialized as JSON.
		return JsonUtils.toJson(serviceConnection.listQueue(this.getAppId()));
	}

	@JavascriptInterface
	public void deleteQueueItem(int index) {
		Log.v(TAG,"deleteQueueItem : " + index);
		// The index is passed to the connection without any check here.
		serviceConnection.deleteQueueItem(this.getAppId(),index);
	}

	/**
	 * Turns a send outcome into a script call. queued marks the retrying send paths, and it
	 * narrows which failures are reported.
	 */
	private class ApiCommsListener implements CommsManagerListener<Payload>{

		private boolean queued;
		private String failedCallBackName;
		private String successCallbackName;

		public ApiCommsListener(boolean queued, String failedCallBackName, String successCallbackName) {
			super();
			this.queued = queued;
			this.failedCallBackName = failedCallBackName;
			this.successCallbackName = successCallbackName;
		}

		@Override
		public void onRequestFailure(CommsException exception) {
			Log.d(TAG,"onRequestFailure: " + exception.getMessage());
			// A missing session is handled for the whole app: the registered main activity is told
			// the session expired, and no script callback runs.
			if(exception instanceof SessionNotFoundException){
				Log.w(TAG,"message failed due to no session!");
				MainActivity activity = (MainActivity) ActivityRegister.getActivity(MainActivity.class);
				if(activity != null){
					activity.onSessionExpired();
				}else{
					// No registered MainActivity is logged at wtf level, and the failure then goes
					// nowhere.
					Log.wtf(TAG,"no main activity!");
				}
			}else{
				// With queued false, every failure is reported; with queued true, only a
				// QueueException is. In both cases a failed-callback name must be present.
				if(!queued || exception instanceof QueueException){
					if(failedCallBackName != null){
						workflowAppWebView.runJavascript(failedCallBackName +"()"); 
					}

				}
			}
		}

		@Override
		public void onRequestSuccess(Payload result) {
			if(successCallbackName != null){
				// Success passes the result payload as JSON, for example onSent({...}).
				workflowAppWebView.runJavascript(successCallbackName +"("+ JsonUtils.toJson(result) +")"); 
			}

		}
		
	}
}
