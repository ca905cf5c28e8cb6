/*
 * Makes the blocking HTTP calls of a user session against the configured server: login, logout,
 * password reset, and the session-scoped base URL used by the inherited request code. Each call
 * first checks connectivity, then opens an HttpURLConnection with the configured timeouts and user
 * agent. Any non-200 status, I/O error or offline state becomes a CommsException, or a
 * LoginException or ChangePasswordException where the reason header or the status allows it. Login
 * and reset send their secrets as a UTF-8 form POST through writeForm, while logout sends no body.
 * Session-scoped URLs need the SessionIdProvider to return a non-null id.
 */
package com.dralavio.mobileworker.comms.session;

import android.content.Context;
import android.util.Log;

import com.dralavio.mobileworker.common.model.SessionToken;
import com.dralavio.mobileworker.comms.AbstractComms;
import com.dralavio.mobileworker.comms.AttachmentResourceProvider;
import com.dralavio.mobileworker.comms.ChangePasswordException;
import com.dralavio.mobileworker.comms.CommsConfigurationProvider;
import com.dralavio.mobileworker.comms.CommsException;
import com.dralavio.mobileworker.comms.HttpUtils;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.comms.NotOnlineException;
import com.dralavio.mobileworker.comms.async.AsyncCommsListener;
import com.dralavio.mobileworker.comms.async.session.AsyncSessionComms;
import com.dralavio.mobileworker.comms.async.session.AsyncSessionCommsApi;
import com.dralavio.mobileworker.comms.device.DeviceRegIdProvider;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

public class SessionComms extends AbstractComms implements SessionCommsApi {

    /**
     * Read on every call rather than cached, so a new session id takes effect on the next request.
     */
    public SessionIdProvider sessionIdProvider;

    private static final String TAG = "SessionComms";

    /**
     * The connection settings, device registration id, user agent and connectivity manager used
     * below are inherited fields; only the configuration provider is assigned here.
     */
    public SessionComms(CommsConfigurationProvider commsConfigurationProvider,
                        SessionIdProvider sessionIdProvider,
                        DeviceRegIdProvider deviceRegIdProvider,
                        AttachmentResourceProvider attachmentResourceProvider,
                        Context context) {
        super(context, deviceRegIdProvider, attachmentResourceProvider);
        this.commsConfigurationProvider = commsConfigurationProvider;
        this.sessionIdProvider = sessionIdProvider;
    }

    @Override
    public AsyncSessionCommsApi asyncComms(AsyncCommsListener asyncCommsListener) {
        // Hands this instance to the async wrapper along with the listener.
        return new AsyncSessionComms(asyncCommsListener, this);
    }

    @Override
    protected StringBuffer buildBaseUrlBuffer() throws CommsException {
        String sessionId = sessionIdProvider.provideSessionId();
        if (sessionId == null) {
            throw new CommsException("session id is null!");
        }
        return new StringBuffer(commsConfigurationProvider.getServerUrl())
                .append("/mobile/session/")
                .append(sessionId);
    }

    @Override
    protected boolean verifyResponse(int responseCode, String responseMessage) throws CommsException {
        switch (responseCode) {
            case HttpURLConnection.HTTP_OK:
                return true;
            case HttpURLConnection.HTTP_FORBIDDEN:
                throw new SessionNotFoundException("Session id not found on the server");
            default:
                throw new CommsException("Network error - status: " + responseCode + " " + responseMessage);
        }
    }

    // encodes a query or form parameter value; null is sent as "null"
    private static String encodeParam(String value) {
        // Null becomes the literal four-character text null, not an empty value.
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    // sends the form as the body of a POST request
    private static void writeForm(HttpURLConnection connection, String form) throws IOException {
        // setDoOutput must come before getOutputStream. The body must be written before the caller
        // reads the response code, because reading the response code sends the request.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
        OutputStream outputStream = connection.getOutputStream();
        outputStream.write(form.getBytes("UTF-8"));
        outputStream.close();
    }

    @Override
    public SessionToken login(String username, String password, Map<String, String> deviceIdentifiers) throws CommsException,
            LoginException {
        Log.d(TAG, "login - username: " + username);

        // This string is built only for the debug log. deviceIdentifiers must be non-null because
        // it is iterated twice.
        String deviceInfo = "";
        for (Map.Entry<String, String> entry : deviceIdentifiers.entrySet()) {
            deviceInfo += "\n" + entry.getKey() + "=" + entry.getValue();
        }
        Log.d(TAG, "device identifiers:" + deviceInfo);

        StringBuilder urlBuilder = new StringBuilder(commsConfigurationProvider.getServerUrl());
        // The registration id and the identifier keys are appended as they are; only the values
        // pass through encodeParam. Example: registration id R and the entry {imei: "1 2"} give
        // ...login?registrationId=R&imei=1+2.
        urlBuilder.append("/mobile/login?registrationId=")
                .append(deviceRegIdProvider.getDeviceRegId());
        for (Map.Entry<String, String> entry : deviceIdentifiers.entrySet()) {
            urlBuilder.append("&")
                    .append(entry.getKey())
                    .append("=")
                    .append(encodeParam(entry.getValue()));
        }
        // the credentials travel in the form-encoded POST body, not in the URL
        final String credentials = "username=" + encodeParam(username) + "&password=" + encodeParam(password);

        final String requestUrl = urlBuilder.toString();
        Log.v(TAG, "request URL: " + requestUrl);

        HttpURLConnection request;
        try {
            // NotOnlineException is rewrapped as CommsException by the catch below, so callers see
            // only CommsException or LoginException.
            if (!HttpUtils.isOnline(connectivityManager)) {
                throw new NotOnlineException();
            }
            request = (HttpURLConnection) new URL(requestUrl)
                    .openConnection();
            request.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
            request.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());
            request.setRequestProperty("User-Agent", userAgent);
            writeForm(request, credentials);
            // Reading the status sends the form body written just above.
            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "login success - status: 200 OK");
                // A null token means the JSON body could not be parsed, which is reported as a
                // comms failure rather than a login failure.
                SessionToken sessionToken = JsonUtils.buildSessionToken(request.getInputStream());
                if (sessionToken == null) {
                    throw new CommsException("session token is null, cannot parse Json");
                }
                return sessionToken;
            } else {
                Log.i(TAG,
                        "login failure - status: " + request.getResponseCode() + " "
                                + request.getResponseMessage());
                // Only the first value of the reason header is used.
                List<String> headers = request.getHeaderFields().get(MW_REASON_HEADER);
                if (headers != null && headers.size() > 0) {
                    String reasonHeader = headers.get(0);
                    if (reasonHeader != null) {
                        switch (reasonHeader) {
                            case MW_REASON_BAD_DEVICE:
                                throw new LoginException(LoginException.Reason.BAD_DEVICE);
                            case MW_REASON_BAD_LOGIN:
                                throw new LoginException(LoginException.Reason.BAD_LOGIN);
                            case MW_REASON_MAX_SESSIONS:
                                throw new LoginException(LoginException.Reason.MAX_SESSIONS);
                            // Any header value outside the three known ones maps to UNKNOWN.
                            default:
                                Log.e(TAG, "no reason header!");
                                throw new LoginException(LoginException.Reason.UNKNOWN);
                        }
                    }
                }
                // Reached when the header is absent, empty or its first value is null; the failure
                // is then reported as a generic CommsException with the status.
                throw new CommsException("login failure - status: " + request.getResponseCode() + " "
                        + request.getResponseMessage());
            }
        } catch (MalformedURLException malurle) {
            Log.e(TAG, "Invalid URI exception", malurle);
            throw new CommsException(malurle);
        } catch (IOException e) {
            Log.w(TAG, e);
            throw new CommsException(e);
        } catch (NotOnlineException e) {
            Log.w(TAG, e);
            throw new CommsException(e);
        }
    }

    @Override
    public void logout() throws CommsException {
        Log.v(TAG, "logout");
        // With no session id, logout returns quietly and sends no request.
        String sessionId = sessionIdProvider.provideSessionId();
        if (sessionId == null) {
            Log.e(TAG, "sessionId is null while logging out!");
            return;
        }

        StringBuilder urlBuilder = new StringBuilder(commsConfigurationProvider.getServerUrl());
        // Example: server URL S and id abc give S/mobile/session/abc/logout. No method is set, so
        // HttpURLConnection sends a GET.
        urlBuilder.append("/mobile/session/")
                .append(sessionId)
                .append("/logout");

        final String requestUrl = urlBuilder.toString();
        Log.v(TAG, "request URL: " + requestUrl);

        HttpURLConnection request;
        try {
            if (!HttpUtils.isOnline(connectivityManager)) {
                throw new NotOnlineException();
            }
            request = (HttpURLConnection) new URL(requestUrl).openConnection();
            request.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
            request.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());
            request.setRequestProperty("User-Agent", userAgent);
            // Any status other than 200 fails the logout with a CommsException.
            if (request.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "login success - status: 200 OK");
            } else {
                String message = "logout error - status: " + request.getResponseCode() + " "
                        + request.getResponseMessage();
                Log.d(TAG, message);
                throw new CommsException(message);
            }
        } catch (MalformedURLException malurle) {
            Log.e(TAG, "Invalid URI exception", malurle);
            throw new CommsException(malurle);
        } catch (IOException e) {
            Log.w(TAG, e);
            throw new CommsException(e);
        } catch (NotOnlineException e) {
            Log.w(TAG, e);
            throw new CommsException(e);
        }
    }

    // reason header of a failed login response and its values
    private static final String MW_REASON_HEADER = "mw_reason";
    private static final String MW_REASON_BAD_LOGIN = "Bad_Login";
    private static final String MW_REASON_BAD_DEVICE = "Bad_Device";
    private static final String MW_REASON_MAX_SESSIONS = "Max_Sessions";

    @Override
    public boolean resetPassword(String username, String currentPassword, String newPassword)
            throws CommsException, ChangePasswordException {
        Log.v(TAG, "reset password - username: " + username);

        // The URL is not session-scoped, so a reset works without a session id.
        String requestUrl = new StringBuilder(commsConfigurationProvider.getServerUrl())
                .append("/mobile/new_password")
                .toString();
        // the passwords travel in the form-encoded POST body, not in the URL
        String passwords = new StringBuilder("username=").append(encodeParam(username))
                .append("&current_password=").append(encodeParam(currentPassword))
                .append("&new_password=").append(encodeParam(newPassword))
                .toString();
        Log.v(TAG, "request URL: " + requestUrl);

        HttpURLConnection connection;
        try {
            if (!HttpUtils.isOnline(connectivityManager)) {
                throw new NotOnlineException();
            }
            connection = (HttpURLConnection) new URL(requestUrl).openConnection();
            connection.setConnectTimeout(commsConfigurationProvider.getHttpConnectTimeout());
            connection.setReadTimeout(commsConfigurationProvider.getHttpRequestTimeout());
            connection.setRequestProperty("User-Agent", userAgent);
            // The form carries username, current_password and new_password, each URL-encoded.
            writeForm(connection, passwords);
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "password reset success - status: 200 OK");
                return true;
            } else {
                String message = "error - " + connection.getResponseCode() + " "
                        + connection.getResponseMessage();
                Log.e(TAG, message);
                // A 500 reply is read as a wrong current password and becomes
                // ChangePasswordException; any other non-200 status is a CommsException. The
                // method returns true on 200 and never returns false.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR) {
                    Log.v(TAG, "server responded with 500... assume incorrect password");
                    throw new ChangePasswordException("Current password is incorrect");
                } else {
                    throw new CommsException(message);
                }
            }
        } catch (MalformedURLException malurle) {
            Log.e(TAG, "Invalid URI exception", malurle);
            throw new CommsException(malurle);
        } catch (IOException e) {
            Log.w(TAG, e);
            throw new CommsException(e);
        } catch (NotOnlineException e) {
            Log.w(TAG, e);
            throw new CommsException(e);
        }
    }

}
