/*
 * Talks to the portal over HTTP for one workflow app at a time: posting payloads with their
 * attachments, and listing, fetching and deleting messages. Each request appends path parts to the
 * buffer from buildBaseUrlBuffer, checks connectivity, opens an HttpURLConnection with the
 * configured timeouts and the user agent, and passes the status to verifyResponse before any body
 * is read. Posting first streams each attachment through uploadAttachment, then sends the JSON
 * payload. Only after a verified response does it tell the attachment provider that each
 * attachment was sent. URL, offline and I/O failures are rethrown as CommsException.
 */
package com.dralavio.mobileworker.comms;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.dralavio.mobileworker.common.model.comm.AttachmentDescriptor;
import com.dralavio.mobileworker.common.model.comm.Payload;
import com.dralavio.mobileworker.comms.device.DeviceRegIdProvider;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;

public abstract class AbstractComms implements CommsApi {

    private static final String                         TAG                       = "AbstractComms";
    private static final String                         URL_PATH_SEPARATOR        = "/";
    private static final String                         URL_FRAGMENT_COMMS        = "comms";
    private static final String                         URL_FRAGMENT_ATTACHMENT   = "attachment";
    private static final String                         COMMS_CONTENT_TYPE        = "application/json;charset=UTF-8";
	/**
	 * Used both as the chunk length for chunked streaming mode and as the size of the copy buffer
	 * in uploadAttachment, so an attachment is read and sent in pieces of at most this many bytes.
	 */
	private static final int STREAMING_CHUNKS_LENGTH = 1000000;//1 MB	
    /**
     * Fetched once in the constructor and handed to HttpUtils.isOnline before every request.
     */
    protected ConnectivityManager connectivityManager;
    /**
     * Supplies attachment streams before a post and is told which attachments were sent once the
     * post succeeds.
     */
    private AttachmentResourceProvider attachmentResourceProvider;

	protected DeviceRegIdProvider deviceRegIdProvider;
	/**
	 * The constructor does not assign this field, yet every request reads its connect and read
	 * timeouts from it, so it must be set before the first request is made.
	 */
	protected CommsConfigurationProvider commsConfigurationProvider;
	/**
	 * Computed once at construction and sent as the User-Agent header on every request.
	 */
	protected String userAgent;
	protected Context context;

	public AbstractComms(Context context,
			DeviceRegIdProvider deviceRegIdProvider,
			AttachmentResourceProvider attachmentResourceProvider) {
		this.context = context;
		this.deviceRegIdProvider = deviceRegIdProvider;
		this.attachmentResourceProvider = attachmentResourceProvider;
		this.connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		this.userAgent = HttpUtils.getUserAgentString(context);
	}

    @Override
	public Payload postMessage(Payload payload,
			String workflowApp) throws CommsException, AttachmentDoesNotExist {
		// Delegates with force set to false.
		return postMessage(payload, workflowApp, false);
	}

	@Override
	public Payload postMessage(Payload payload,
			String workflowApp, boolean force) throws CommsException,
			AttachmentDoesNotExist
	{
		Log.d(TAG, "post message - workflow app: " + workflowApp + ", persistent: " + force);
		// build URL buffer
		StringBuffer urlBuffer = buildBaseUrlBuffer();
		urlBuffer.append(URL_PATH_SEPARATOR).append(URL_FRAGMENT_COMMS).append(URL_PATH_SEPARATOR)
				.append(workflowApp);
		final String url = urlBuffer.toString();
        Log.v(TAG, "request URL: " + url);

		try {
			// check if the payload has attachments
			if (payload.getAttachmentDescriptors() != null) {
				Log.v(TAG, "payload has attachment descriptors");
				// loop through all attachment descriptors
				for (AttachmentDescriptor attachmentDescriptor : payload
						.getAttachmentDescriptors()) {
		            Log.v(TAG, "attempt to upload attachment with ID: " + attachmentDescriptor.getId());
					// fetch attachment from content provider
					InputStream inputStream = attachmentResourceProvider.getAttachmentInputStream(attachmentDescriptor.getId(), workflowApp);
					if (inputStream == null) {
						// CommsException is not among the caught types below, so it leaves
						// unwrapped. Attachments uploaded earlier in this loop stay on the server
						// but are never marked as sent.
						throw new CommsException("attachmentBytes is null!"); 
					}
					// send, then release the attachment's stream whatever the outcome
					try {
						// A failed upload throws, so the payload is posted only after every
						// attachment has been uploaded.
						uploadAttachment(inputStream, attachmentDescriptor.getId(),
								workflowApp);
					} finally {
						inputStream.close();
					}
				}
			}

			// JSON-encode payload
			String payloadJson = JsonUtils.toJson(payload);
			Log.v(TAG, "JSON encoded payload to post: "	+ payloadJson);
			// check if phone is online
			if (!HttpUtils.isOnline(connectivityManager)) {
				throw new NotOnlineException();
			}
			// send
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
			urlConnection.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());

			// set request property
			urlConnection.setRequestProperty("User-Agent", userAgent);
			// use content type for JSON
			urlConnection.setRequestProperty("Content-Type", COMMS_CONTENT_TYPE);

			// The body is written and the stream closed first, and only then is the status read
			// through getResponseCode.
			DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
			outputStream.write(payloadJson.getBytes("UTF-8"));
			outputStream.flush();
			outputStream.close();
            // A rejected response throws InternalError, an Error that none of the catch clauses
            // handle, so it is not turned into CommsException.
            if (!verifyResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage()))
            {
                Log.wtf(TAG, "Fatal error validating response");
                throw new InternalError("Fatal error validating response");
            }
            // build response object
            Payload responsePayload = JsonUtils.buildPayload(urlConnection.getInputStream());
            // mark attachments as sent
            if (payload.getAttachmentDescriptors() != null) {
                for (AttachmentDescriptor attachmentDescriptor : payload.getAttachmentDescriptors()) {
                    // mark attachment as sent
                    attachmentResourceProvider.onAttachmentSent(attachmentDescriptor.getId(), workflowApp);
                }
            }
            return responsePayload;
		} catch (MalformedURLException e) {
	        Log.e(TAG, "Invalid URI exception", e);
			throw new CommsException(e);
		} catch (NotOnlineException | IOException e) {
			Log.w(TAG, e);
			throw new CommsException(e);
		}
	}
	
	@Override
	public Collection<Payload> listMessages(String workflowApp)
			throws CommsException
	{
        Log.d(TAG, "list messages - workflow app: " + workflowApp);
		// build URL buffer
		StringBuffer urlBuffer = buildBaseUrlBuffer();
		// Every request appends to the buffer it receives, so buildBaseUrlBuffer must return a new
		// buffer on each call; otherwise path parts from earlier requests would pile up.
		urlBuffer.append(URL_PATH_SEPARATOR).append(URL_FRAGMENT_COMMS).append(
				URL_PATH_SEPARATOR).append(workflowApp);
		final String url = urlBuffer.toString();
		Log.d(TAG, "request URL: " + url);

		try {
			// check if phone is online
			if (!HttpUtils.isOnline(connectivityManager)) {
				throw new NotOnlineException();
			}

			// No request method is set, so the connection uses HttpURLConnection's default, GET.
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
			urlConnection.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());

			// set request property
			urlConnection.setRequestProperty("User-Agent", userAgent);

			if (!verifyResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage()))
			{
				Log.wtf(TAG, "response is not valid");
				throw new InternalError("Fatal error validating response");
			} else
			{
				Log.v(TAG, "response verified - building payload");
			}

			// read and return payload
			return Arrays.asList(JsonUtils.buildPayloadArray(urlConnection.getInputStream()));
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
			throw new CommsException(e);
		} catch (NotOnlineException | IOException e) {
			Log.w(TAG, e);
			throw new CommsException(e);
		}
	}

	@Override
	public Payload getMessage(String workflowApp, String messageId)
			throws CommsException
	{
        Log.d(TAG, "get message - workflow app: " + workflowApp
				+ ", message ID: " + messageId);
		// build URL buffer
		StringBuffer urlBuffer = buildBaseUrlBuffer();
		// Builds the base followed by "/comms/<app>/<messageId>", with the message ID appended
		// exactly as given.
		urlBuffer.append(URL_PATH_SEPARATOR).append(URL_FRAGMENT_COMMS).append(URL_PATH_SEPARATOR)
				.append(workflowApp).append(URL_PATH_SEPARATOR).append(messageId);
		final String url = urlBuffer.toString();
        Log.v(TAG, "request URL: " + url);

		try {
			// check if phone is online
			if (!HttpUtils.isOnline(connectivityManager)) {
				throw new NotOnlineException();
			}

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
			urlConnection.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());

			// set request property
			urlConnection.setRequestProperty("User-Agent", userAgent);

			// verify response
            if (!verifyResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage()))
			{
				Log.wtf(TAG, "response is not valid");
				throw new InternalError("Fatal error validating response");
			} else
			{
				Log.v(TAG, "response verified - building payload");
			}

			// read and return payload
			return JsonUtils.buildPayload(urlConnection.getInputStream());
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
			throw new CommsException(e);
		} catch (NotOnlineException | IOException e) {
			Log.w(TAG, e);
			throw new CommsException(e);
		}
	}

	@Override
	public void deleteMessage(String workflowApp, String messageId)
			throws CommsException
	{
		Log.d(TAG, "delete message - workflow app: " + workflowApp
				+ ", message ID: " + messageId);

		// build URL buffer
		StringBuffer urlBuffer = buildBaseUrlBuffer();
		urlBuffer.append(URL_PATH_SEPARATOR).append(URL_FRAGMENT_COMMS).append(URL_PATH_SEPARATOR)
				.append(workflowApp).append(URL_PATH_SEPARATOR).append(messageId);
		final String url = urlBuffer.toString();
		Log.d(TAG, "request URL: " + url);
		try {
			// check if phone is online
			if (!HttpUtils.isOnline(connectivityManager)) {
				throw new NotOnlineException();
			}

			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			// Same URL shape as getMessage; only the method differs, and no response body is read.
			urlConnection.setRequestMethod("DELETE");
			urlConnection.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
			urlConnection.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());

			// set request property
			urlConnection.setRequestProperty("User-Agent", userAgent);
			if (!verifyResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage()))
            {
                Log.wtf(TAG, "Fatal error validating response");
                throw new InternalError("Fatal error validating response");
            }
			Log.i(TAG, "message deleted on the portal");

		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
			throw new CommsException(e);
		} catch (NotOnlineException | IOException e) {
			Log.w(TAG, e);
			throw new CommsException(e);
		}
	}
	
	public Context getContext() {
		return context;
	}

	/**
	 * Uploads a single attachment to the corresponding portal app.
	 * 
	 * @param attachmentInputStream
	 *            Stream providing the attachment bytes.
	 * @param attachmentId
	 *            Attachment unique identifier.
	 * @param workflowApp
	 *            Corresponding target portal app.
	 * @throws CommsException
	 *             If an error occurs while trying to upload the attachment.
	 */
	private void uploadAttachment(InputStream attachmentInputStream, String attachmentId,
			String workflowApp) throws CommsException
	{
		
	    Log.d(TAG, "upload attachment - workflow app: " + workflowApp
				+ ", attachment ID: " + attachmentId);
		// build URL buffer
		StringBuffer urlBuffer = buildBaseUrlBuffer();
		// Attachments go to the base followed by "/attachment/<app>/<attachmentId>", a path
		// separate from the one used for payloads.
		urlBuffer.append(URL_PATH_SEPARATOR).append(URL_FRAGMENT_ATTACHMENT)
				.append(URL_PATH_SEPARATOR).append(workflowApp)
				.append(URL_PATH_SEPARATOR).append(attachmentId);
		final String url = urlBuffer.toString();
		Log.v(TAG, "request URL: " + url);

		try {
			// check if phone is online
			if (!HttpUtils.isOnline(connectivityManager)) {
				throw new NotOnlineException();
			}
	
			HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			urlConnection.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
			urlConnection.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());

			// set request property
			urlConnection.setRequestProperty("User-Agent", userAgent);
			// use binary content type
			urlConnection.setRequestProperty("Content-Type", "application/octet-stream");
			// set chunk length
			urlConnection.setChunkedStreamingMode(STREAMING_CHUNKS_LENGTH);
			
			// open output stream and write data
			DataOutputStream outputStream = new DataOutputStream(urlConnection.getOutputStream());
			// read may return fewer bytes than the buffer holds, so only c bytes are written each
			// time. A 2,500,000-byte attachment takes at least three reads: 1,000,000, 1,000,000
			// and 500,000.
			byte[] chunk = new byte[STREAMING_CHUNKS_LENGTH];
			int c;
			while ((c = attachmentInputStream.read(chunk)) != -1) {
				outputStream.write(chunk, 0, c);
			}
			outputStream.flush();
			outputStream.close();
			
			// Unlike the other requests, a rejected upload throws CommsException, which passes
			// through postMessage to its caller.
			if (!verifyResponse(urlConnection.getResponseCode(), urlConnection.getResponseMessage()))
			{
				Log.w(TAG, "uploadAttachment: " + "Couldn't upload attachment. The server sent back an error");
				throw new CommsException("Couldn't upload attachment. The server sent back an error");
			}
			Log.d(TAG, "attachment: " + attachmentId + " for workflow app: " + workflowApp + " uploaded successfully!");
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
			throw new CommsException(e);
		} catch (NotOnlineException | IOException e) {
			Log.w(TAG, e);
			throw new CommsException(e);
		}
	}


	/**
	 * Builds the URL buffer used to make the HTTP request based on an extending
	 * subclass.
	 * 
	 * @return URL buffer.
	 * @throws CommsException
	 */
	protected abstract StringBuffer buildBaseUrlBuffer() throws CommsException;

    /**
     * Decides from the status code and message whether a response is acceptable. A false result
     * makes the four public requests throw InternalError and makes an upload throw CommsException.
     */
    protected abstract boolean verifyResponse(int responseCode, String responseMessage) throws CommsException;
}
