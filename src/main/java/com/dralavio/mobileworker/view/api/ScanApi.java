/*
 * Lets the page start an external barcode scanner and receive its result. scan launches the scan
 * intent through the main activity with a result listener, and that listener, on the UI thread,
 * calls the named JavaScript function with the result as JSON. A successful scan passes a map of
 * contents, format name, orientation and error-correction level; any other result code passes
 * null. A missing result intent shows a toast instead, so no callback is made.
 */
package com.dralavio.mobileworker.view.api;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.util.HashMap;
import java.util.Map;

public class ScanApi extends AbstractMobileWorkerApi {
    public static final String TAG = "ScanApi";

    private static final String BARCODE_SCAN_INTENT = "com.google.zxing.client.android.SCAN";

    public ScanApi(WorkflowAppWebView workflowAppWebView) {
        super(workflowAppWebView);
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void scan(final String callbackFunctionName, final String scanFormats) {

        Intent scanIntent = new Intent(BARCODE_SCAN_INTENT);
        scanIntent.addCategory(Intent.CATEGORY_DEFAULT);
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        scanIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // scanFormats is passed through unchanged, so its syntax is whatever the scanner app
        // accepts.
        scanIntent.putExtra("SCAN_FORMATS", scanFormats);
        scanIntent.putExtra("WAID", "scanwaid");

        final PreferenceManager.OnActivityResultListener resultListener = new PreferenceManager.OnActivityResultListener() {

            @Override
            public boolean onActivityResult(final int requestCode, final int resultCode, final Intent intent) {

                workflowAppWebView.getMainActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null intent is taken to mean that no scanner app handled the request;
                        // the page's callback is not called for this scan.
                        if (intent == null) {
                            // No app is available to handle the intent
                            Toast.makeText(workflowAppWebView.getMainActivity(), R.string.scanAppNotAvailable, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Object resultData = null;
                        if (resultCode == Activity.RESULT_OK) {
                            Map<String, Object> bcresult = new HashMap<String, Object>();

                            String contents = intent.getStringExtra("SCAN_RESULT");
                            String formatName = intent.getStringExtra("SCAN_RESULT_FORMAT");

                            // Integer.MIN_VALUE marks a missing orientation extra, which is sent
                            // as null rather than as a number.
                            int orientation = intent.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
                            Object orientationData = orientation == Integer.MIN_VALUE ? null : orientation;

                            String errorCorrectionLevel = intent.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");

                            bcresult.put("contents", contents);
                            bcresult.put("formatName", formatName);
                            bcresult.put("orientation", orientationData);
                            bcresult.put("errorCorrectionLevel", errorCorrectionLevel);

                            resultData = bcresult;
                        }

                        // The JSON from JsonUtils becomes the single argument, for example
                        // callback({...}) after a successful scan.
                        workflowAppWebView.loadUrl("javascript:" + callbackFunctionName + "(" +
                                JsonUtils.toJson(resultData) + ")");
                    }

                });


                // True tells the caller the result was handled; the actual work has been posted to
                // the UI thread.
                return true;
            }

        };

        workflowAppWebView.getMainActivity().runActivityForResult(scanIntent, resultListener);
    }

}
