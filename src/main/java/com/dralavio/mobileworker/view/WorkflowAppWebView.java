/*
 * Hosts one workflow app's web page and connects it to the native side. The three-argument
 * constructor installs a client that serves "_assets_/" URLs from the APK assets and "_images_/"
 * URLs from attachment storage. It also installs a chrome client that logs console output and
 * grants page permissions only to the configured server or the app's own origin. Finally it
 * applies cache and debug settings and exposes fourteen native bridge objects to JavaScript, each
 * built around this view. Native code injects script through runJavascript, which queues it and
 * posts it to the UI thread of the main activity only while that activity is not stopped. The two
 * inflation constructors call only the superclass.
 */
package com.dralavio.mobileworker.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.activity.MobileWorkerServiceConnectionMainActivity;
import com.dralavio.mobileworker.common.model.WorkflowApp;
import com.dralavio.mobileworker.manager.workflowapp.WorkflowAppStatus;
import com.dralavio.mobileworker.view.api.BackgroundServiceApi;
import com.dralavio.mobileworker.view.api.CommsApi;
import com.dralavio.mobileworker.view.api.ConfigApi;
import com.dralavio.mobileworker.view.api.FileHandlingApi;
import com.dralavio.mobileworker.view.api.LocationApi;
import com.dralavio.mobileworker.view.api.LockApi;
import com.dralavio.mobileworker.view.api.MediaApi;
import com.dralavio.mobileworker.view.api.PrintApi;
import com.dralavio.mobileworker.view.api.ScanApi;
import com.dralavio.mobileworker.view.api.SocketApi;
import com.dralavio.mobileworker.view.api.TelephonyApi;
import com.dralavio.mobileworker.view.api.TrackerApi;
import com.dralavio.mobileworker.view.api.UserInterfaceApi;
import com.dralavio.mobileworker.view.api.WorkflowAppStateApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;

/**
 * WEB view object.
 */
public class WorkflowAppWebView extends WebView {

    public static final String TAG = "WorkflowAppWebView";

    private static final String MW_FILE_HANDLING = "MwFileHandling";
    private static final String MW_BACKGROUND_SERVICE = "MwBackgroundService";
    private static final String MW_SOCKET = "MwSocket";
    private static final String MW_LOCK = "MwLock" ;
    private static final String MW_PRINT = "MwPrint";
    private static final String MW_TRACKER = "MwTracker";
    private static final String MW_SCAN = "MwScan";
    private static final String MW_USER_INTERFACE = "MwUserInterface";
    private static final String MW_TELEPHONY = "MwTelephony";
    private static final String MW_MEDIA = "MwMedia";
    private static final String MW_LOCATION = "MwLocation";
    private static final String MW_CONFIG = "MwConfig";
    private static final String MW_COMMS = "MwComms";
    private static final String MW_WA_STATE = "MwWaState";
    private static final String MW_SHEILA_MOBILE = "MwSheilaMobile";

    private MainActivity mainActivity;
    private WorkflowAppStatus workflowAppStatus;
    MobileWorkerServiceConnectionMainActivity mwServiceConnection;


    /**
     * Pending script runs, kept in FIFO order. They are only posted to the UI thread when
     * processCallbackQueue runs, so entries added while the activity is stopped wait for a later
     * call.
     */
    private Queue<Runnable> callbackQueue = new LinkedList<Runnable>();



    /**
     * Markers searched for anywhere in a requested URL. Everything after the first occurrence
     * becomes a relative path.
     */
    protected static final String INTERCEPT_ASSET_PATH = "_assets_/";
    protected static final String INTERCEPT_IMAGE_PATH = "_images_/";
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }


    public WorkflowAppWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    public WorkflowAppWebView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }




    public WorkflowAppWebView(final MainActivity mainActivity, WorkflowAppStatus workflowAppStatus, MobileWorkerServiceConnectionMainActivity serviceConnection) {
        super(mainActivity);
        this.mwServiceConnection = serviceConnection;
        this.mainActivity = mainActivity;
        this.workflowAppStatus = workflowAppStatus;

        setWebViewClient(new WebViewClient() {

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view,
                                                              String url) {
                // The default result is returned unchanged when neither marker matches or when
                // opening the resource fails.
                WebResourceResponse response = super.shouldInterceptRequest(
                        view, url);
                String pathString = "";
                if (url.contains(INTERCEPT_ASSET_PATH)) {
                    Log.v(TAG, "intercepting asset path...");

                    pathString = url.substring(
                            url.indexOf(INTERCEPT_ASSET_PATH)
                                    + INTERCEPT_ASSET_PATH.length(), url.length());

                    try {
                        response = new WebResourceResponse(
                                "application/javascript", "UTF8", getContext()
                                .getAssets().open(pathString));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } else if (url.contains(INTERCEPT_IMAGE_PATH)) {
                    Log.v(TAG, "intercepting local image...");

                    pathString = url.substring(
                            url.indexOf(INTERCEPT_IMAGE_PATH)
                                    + INTERCEPT_IMAGE_PATH.length(), url.length());

                    Log.v(TAG, "image identifier: " + pathString);

                    // Paths that climb above their starting folder through ".." are refused before
                    // the attachment store is consulted.
                    if (!isContainedRelativePath(pathString)) {
                        Log.w(TAG, "image identifier leaves attachment folder: " + pathString);
                        return response;
                    }

                    File inputImage = mwServiceConnection.getInternalStorageManager().getAttachmentFile(pathString);

                    try {
                        response = new WebResourceResponse(
                                "application/javascript", "UTF8", new FileInputStream(inputImage));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }


                return response;
            }

        });




        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                // Returning true marks the message as handled after it is logged with the app id.
                Log.d("WebViewConsole", getWorkflowApp().getId() + " - " + String.format(Locale.UK, "%s: \"%s\" at %s:%d",
                        cm.messageLevel(),
                        cm.message(),
                        cm.sourceId(),
                        cm.lineNumber()));
                return true;
            }

            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Below Lollipop the request is neither granted nor denied.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Only the portal's pages and the app's own page get what they ask for
                    if (isAppOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }

        });

        // set remote debugging, based on shared preference value
        setRemoteDebugging();

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);


        mainActivity.getApplicationContext().getCacheDir().getAbsolutePath();

        webSettings.setAllowFileAccess(true);

        // Online, pages are always fetched fresh. Offline, the default mode lets previously cached
        // content load.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        if (!isNetworkAvailable(getContext())) {
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        }

        addJavascriptInterface(new ConfigApi(this), MW_CONFIG);
        addJavascriptInterface(new WorkflowAppStateApi(this), MW_WA_STATE);
        addJavascriptInterface(new CommsApi(this), MW_COMMS);
        addJavascriptInterface(new PrintApi(this), MW_PRINT);
        addJavascriptInterface(new ScanApi(this), MW_SCAN);
        addJavascriptInterface(new TrackerApi(this), MW_TRACKER);
        addJavascriptInterface(new UserInterfaceApi(this), MW_USER_INTERFACE);
        addJavascriptInterface(new TelephonyApi(this), MW_TELEPHONY);
        addJavascriptInterface(new LocationApi(this), MW_LOCATION);
        addJavascriptInterface(new MediaApi(this), MW_MEDIA);
        addJavascriptInterface(new FileHandlingApi(this), MW_FILE_HANDLING);
        addJavascriptInterface(new BackgroundServiceApi(this), MW_BACKGROUND_SERVICE);
        addJavascriptInterface(new LockApi(this), MW_LOCK);
        addJavascriptInterface(new SocketApi(this), MW_SOCKET);
    }

    /**
     * Every call is logged with the full script text.
     */
    public void runJavascript(final String javascript) {
        Log.v(TAG, "run javascript on " + workflowAppStatus.getWorkflowApp().getName() + " - javascript: \"" + javascript + "\"");

        Runnable operation = new Runnable() {

            @Override
            public void run() {
                loadUrl("javascript:" + javascript);

            }

        };
        // Adding new task to the queue.
        callbackQueue.add(operation);
        // Draining the queue also runs any scripts left from earlier calls, oldest first.
        if (mainActivity.isNotStopped()) {
            processCallbackQueue();
        } else {
            Log.w(TAG, "could not run javascript for app " + getWorkflowApp().getId() + ", main activity is stopped");
        }


    }

    /**
     * Each call removes one entry, posts it to the UI thread and recurses until the queue is
     * empty, so recursion depth equals the queue length. Scripts run later, on the UI thread, not
     * inside this call.
     */
    public void processCallbackQueue() {
        Log.v(TAG, "process callback queue for: " + getWorkflowApp().getId());

        if (!callbackQueue.isEmpty()) {
            Runnable operation = callbackQueue.poll();
            mainActivity.runOnUiThread(operation);
            processCallbackQueue();
        }
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The superclass fills outAttrs first, so the input type is set before it is inspected.
        InputConnection conn = super.onCreateInputConnection(outAttrs);
        // Numeric inputs additionally get the decimal flag
        if ((outAttrs.inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) {
            // For example, a plain TYPE_CLASS_NUMBER field lets the keyboard offer a decimal
            // separator.
            outAttrs.inputType |= InputType.TYPE_NUMBER_FLAG_DECIMAL;
        }
        return conn;
    }

    public void displayMessage(final String message){
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mainActivity, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    public WorkflowApp getWorkflowApp() {
        return workflowAppStatus.getWorkflowApp();
    }

    public WorkflowAppStatus getWorkflowAppStatus() {
        return workflowAppStatus;
    }

    public MobileWorkerServiceConnectionMainActivity getServiceConnection() {
        return mwServiceConnection;
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    /**
     * Splits on both '/' and '\'. Each real segment adds one level, each ".." removes one, and
     * empty or "." segments are skipped. Going below zero at any point fails. "a/../../b" fails at
     * the second "..", while "a/./b/../c" passes.
     */
    private static boolean isContainedRelativePath(String relativePath) {
        int depth = 0;
        for (String segment : relativePath.split("[/\\\\]")) {
            if (segment.equals("..")) {
                if (--depth < 0) {
                    return false;
                }
            } else if (!segment.isEmpty() && !segment.equals(".")) {
                depth++;
            }
        }
        return true;
    }

    private boolean isAppOrigin(Uri origin) {
        String serverUrl = PreferenceManager.getDefaultSharedPreferences(getContext()).getString("server_url", null);
        for (String url : new String[]{serverUrl, getWorkflowApp().getUrl()}) {
            Uri page = url == null ? null : Uri.parse(url);
            if (page != null && origin != null && page.getScheme() != null && page.getHost() != null
                    && page.getScheme().equalsIgnoreCase(origin.getScheme())
                    && page.getHost().equalsIgnoreCase(origin.getHost()) && page.getPort() == origin.getPort()) {
                return true;
            }
        }
        return false;
    }

    private void setRemoteDebugging(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            boolean debugEnabled = appPreferences.getBoolean("wa_debug_enabled", false);
            // This flag is process-wide, so it affects every WebView in the app, not just this
            // one.
            WebView.setWebContentsDebuggingEnabled(debugEnabled);
        }
    }

    /**
     * From Marshmallow on, the active network counts only if it uses Wi-Fi, cellular, Ethernet or
     * Bluetooth transport. Earlier versions only check that the active network reports as
     * connected.
     */
    private Boolean isNetworkAvailable(Context c) {
        ConnectivityManager cm = (ConnectivityManager)
                c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            Network network = cm.getActiveNetwork();
            if(network == null){
                return false;
            } else {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(network);
                return (networkCapabilities != null) && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH));
            }
        } else {
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return (activeNetwork != null) && activeNetwork.isConnected();
        }
    }
}
