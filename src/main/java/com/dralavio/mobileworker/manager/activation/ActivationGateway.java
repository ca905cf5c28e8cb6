/*
 * Calls the activation web service over HTTP: one request fetches the token for an activation
 * code, and a second marks that code as consumed. Both read the base URL from the default shared
 * preferences under activation_url and refuse to connect when offline. Both turn network, URL and
 * server failures into an ActivationException with a reason. Error responses are mapped to reasons
 * through the as_reason response header. A shared Gson instance, built with a custom Date
 * deserializer, parses the token.
 */
package com.dralavio.mobileworker.manager.activation;

import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.CODE_EXPIRED;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.CODE_NOT_VALID_YET;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.CODE_USED;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.DEFAULT;
import static com.dralavio.mobileworker.manager.activation.ActivationFailureReason.NO_MATCH;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.dralavio.mobileworker.activity.EntryPointActivity;
import com.dralavio.mobileworker.common.model.ActivationToken;
import com.dralavio.mobileworker.comms.HttpUtils;
import com.dralavio.mobileworker.comms.NotOnlineException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

/**
 * Executes network operations related to activation.
 */
class ActivationGateway {

	/**
	 * Values of the as_reason header that getActivationToken maps to failure reasons.
	 */
	private static final String HEADER_NO_MATCH = "No_Match";

	private static final String HEADER_CODE_EXPIRED = "Code_Expired";

	private static final String HEADER_CODE_NOT_VALID_YET = "Code_Not_Valid_Yet";

	private static final String HEADER_CODE_USED = "Code_Used";

	/**
	 * Response header that names why the server refused an activation code.
	 */
	private static final String AS_REASON = "as_reason";

	public static final String TAG = "ActivationGateway";
	
	/**
	 * Both timeouts are in milliseconds, so each one is one minute.
	 */
	private static final int CONNECTION_TIMEOUT = 60 * 1000;
	
	private static final int REQUEST_TIMEOUT = 60 * 1000;
	
	private Gson gson;
	
	private String userAgent;
	
	private ConnectivityManager connectivityManager;

	/**
	 * Looks up connectivity and builds the User-Agent once, for use by every request made through
	 * this gateway.
	 */
	ActivationGateway(Context appContext) {
		connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		userAgent = HttpUtils.getUserAgentString(appContext);
		
		// Building the custom gson
		gson = buildGson();
		
	}

	/**
	 * Fetches the token for a code with a GET request and parses it. It returns the token only on
	 * HTTP 200 with a non-null parse result; otherwise it throws with a reason taken from
	 * as_reason, or DEFAULT.
	 */
	ActivationToken getActivationToken(String activationCode) throws ActivationException {
		Log.d(TAG, "get activation token - activation code: " + activationCode);

		ActivationToken token = null;
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EntryPointActivity.getInstance().getApplicationContext());
		
		// Falls back to localhost when no activation_url preference is set; the code is appended
		// to the query string unchanged.
		String baseActivationUrl = preferences.getString("activation_url", "localhost");
		
		String requestUrl = baseActivationUrl + "/getActivationToken?activationCode=" + activationCode;

		Log.v(TAG, "request URL: " + requestUrl);
		
		try {

			// Checked before opening a connection, so an offline device fails at once with DEFAULT
			// and the message Not online instead of waiting for a timeout.
			if (HttpUtils.isOnline(connectivityManager) == false) 
				throw new NotOnlineException();
			
			URL url = new URL(requestUrl);

			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(REQUEST_TIMEOUT);
			connection.setRequestProperty("User-Agent", userAgent);

			// Reading the header fields sends the request, so the timeouts and User-Agent must be
			// set before this call.
			HttpUtils.logResponseHeaders(connection.getHeaderFields());

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "get activation token success - status: 200 OK");

				// Gson returns null for an empty body, and that case becomes a DEFAULT failure
				// below.
				token = gson.fromJson(new InputStreamReader(connection.getInputStream()), ActivationToken.class);
				
				if (token != null){
					return token;
				}
				else {
					throw new ActivationException(DEFAULT,"activation token is null, cannot parse Json");
				}
			}

			Log.e(TAG, "get activation token error - status: " + connection.getResponseCode() + " " + connection.getResponseMessage());
		
			// Only the first as_reason value is used; for example, Code_Expired sets exceptionCode
			// to 1, which throws CODE_EXPIRED.
			List<String> headers = connection.getHeaderFields().get(AS_REASON);
			
			int exceptionCode = -1;
			
			if (headers != null && headers.size() > 0) {
				if (headers.get(0) != null) {
					switch (headers.get(0)) {
					case HEADER_CODE_EXPIRED:
						exceptionCode = 1;
						break;
					case HEADER_CODE_NOT_VALID_YET:
						exceptionCode = 2;
						break;
					case HEADER_CODE_USED:
						exceptionCode = 3;
						break;
					case HEADER_NO_MATCH:
						exceptionCode = 0;
						break;
					default:
						break;
					}

					
					if (exceptionCode == 0)
						throw new ActivationException(NO_MATCH);
					else if (exceptionCode == 1)
						throw new ActivationException(CODE_EXPIRED);
					else if (exceptionCode == 2)
						throw new ActivationException(CODE_NOT_VALID_YET);
					else
						throw new ActivationException(CODE_USED);
				}
				
			}
			
			// Reached when the header is absent or empty, or when its first value is null.
			Log.e(TAG, "no as_reason contained in response headers");
			throw new ActivationException(DEFAULT,"Noas_reason header contained in response headers");
			
		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
			throw new ActivationException(DEFAULT, e.getMessage());
		} catch (NotOnlineException e) {
			Log.e(TAG, "NotOnlineException!");
			throw new ActivationException(DEFAULT,"Not online");
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
			throw new ActivationException(DEFAULT, e.getMessage());
		}
	}

	/**
	 * Tells the server that the token's code has been used. It succeeds only on HTTP 200 with a
	 * body that parses as JSON true, and throws otherwise.
	 */
	void consumeActivationToken(ActivationToken token) throws ActivationException {

		Log.d(TAG, "consume activation token: " + token.getActivationCode());
		
	
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(EntryPointActivity.getInstance().getApplicationContext());
		
		String baseActivationUrl = preferences.getString("activation_url", "localhost");
		
		String requestUrl = new StringBuilder(baseActivationUrl)
				.append("/consumeActivationToken?activationCode=")
				.append(token.getActivationCode()).toString();

		Log.v(TAG, "request URL: " + requestUrl);
		
		try {

			if (HttpUtils.isOnline(connectivityManager) == false) 
				throw new NotOnlineException();
				
			URL url = new URL(requestUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setConnectTimeout(CONNECTION_TIMEOUT);
			connection.setReadTimeout(REQUEST_TIMEOUT);
			connection.setRequestProperty("User-Agent", userAgent);
			HttpUtils.logResponseHeaders(connection.getHeaderFields());

			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				Log.d(TAG, "consume activation token success - status: 200 OK");

				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

				StringBuilder builder = new StringBuilder();
				String line = "";
				// Lines are joined without separators, which is enough for a single JSON boolean.
				while((line = reader.readLine()) != null) {
					builder.append(line);
				}
				
				String receivedResponse = builder.toString();
				
				Log.v(TAG, "response string: " + receivedResponse);
				
				if (receivedResponse.isEmpty() == false){
					Boolean response = gson.fromJson(receivedResponse, Boolean.class);
					if (response.booleanValue() == false){
						// The message-only constructor leaves the reason as DEFAULT, the same as
						// the error-status throw below.
						throw new ActivationException("consumeActivationToken response is false");
					}
					else{
						Log.d(TAG, "activation token consumed");
					}
				}
				else{
					throw new ActivationException("consumeActivationToken: response is null, Cannot parse Json");
				}
				
				
				return;
			}

			Log.e(TAG, "get activation token error - status: " + connection.getResponseCode() + " " + connection.getResponseMessage());
			throw new ActivationException("Cannot consume activation token - status: " + connection.getResponseCode() + " " + connection.getResponseMessage());

		} catch (MalformedURLException e) {
			Log.e(TAG, "Invalid URI exception", e);
			throw new ActivationException(DEFAULT, e.getMessage());
		} catch (IOException | NotOnlineException e) {
			Log.e(TAG, e.getMessage());
			throw new ActivationException(DEFAULT,e.getMessage());
		}
	}
	
	/**
	 * We use the custom parameter TypeAdapter (dateAdapter) to handle the Date format.
	 * If this format changes, we have to modify.
	 */
	private static Gson buildGson() {

		final GsonBuilder gsonBuilder = new GsonBuilder();
		
		// Tries the default-locale date format first, then treats the string as epoch
		// milliseconds. A value that fits neither lets NumberFormatException from Long.parseLong
		// escape.
		JsonDeserializer<Date> dateAdapter = new JsonDeserializer<Date>() {
		
			// One DateFormat instance is kept for the life of the Gson built here.
			private DateFormat df = DateFormat.getDateInstance();
		
			@Override
		    public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext ctx) throws JsonParseException {
				Date date;
				try{
					Log.d(TAG, json.getAsString());
					/* get json date */
					date = df.parse(json.getAsString());
				}
				catch(ParseException e){
					/* fall back to parsing the value as a timestamp in milliseconds */
					Log.d(TAG, e.getMessage()+"-> parsing it as a long");
					date = new Date(Long.parseLong(json.getAsString()));
				}
	            return date;
	        }
		};
		
		// Applies only to values of type java.util.Date, such as those returned by the token's
		// getStart and getExpiry.
		gsonBuilder.registerTypeAdapter(Date.class, dateAdapter);
		return gsonBuilder.create();
	}
}
