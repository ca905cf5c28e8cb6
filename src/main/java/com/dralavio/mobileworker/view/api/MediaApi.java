/*
 * Exposes camera, signature, OCR, drawing and audio/video recording to JavaScript running in the
 * app's WebView. Each call either starts an activity through the main activity's
 * runActivityForResult or hands work to the service connection's capture manager. Results come
 * back later by running a JavaScript call built from the callback name the page supplied. Image
 * flows first reserve a temporary file under a generated id. On success they pass that id to the
 * success callback; otherwise they pass a numeric code to the failure callback: 1 for cancel, 2
 * for failure, 3 for an oversized picture.
 */
package com.dralavio.mobileworker.view.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.core.content.FileProvider;

import com.dralavio.mobileworker.activity.CaptureSignature;
import com.dralavio.mobileworker.activity.DrawOverImageActivity;
import com.dralavio.mobileworker.activity.OcrCaptureActivity;
import com.dralavio.mobileworker.comms.JsonUtils;
import com.dralavio.mobileworker.manager.capture.CameraSelection;
import com.dralavio.mobileworker.manager.capture.CaptureListener;
import com.dralavio.mobileworker.manager.capture.CaptureQuality;
import com.dralavio.mobileworker.utils.ImageUtil;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MediaApi extends AbstractMobileWorkerApi{

    public final static String DEFAULT_VIDEO_QUALITY = "LOW";
    /**
     * Produces the timestamp appended to a caption: day-month-two-digit-year, then hours and
     * minutes in 24-hour form, using the device's default locale.
     */
    private static final SimpleDateFormat IMAGE_TEXT_TIME_FORMAT = new SimpleDateFormat("dd-MM-yy HH:mm", Locale.getDefault());
    /**
     * Byte limit on the processed camera picture. Only takePicture checks it; a larger file is
     * reported with failure code 3.
     */
    public static final long MAX_PICTURE_SIZE = 1000000;

    /**
     * Compression quality that the two-argument takePicture passes to
     * ImageUtil.addTextAndCompress.
     */
    private static final int DEFAULT_IMAGE_QUALITY = 30;

    public MediaApi(WorkflowAppWebView workflowAppWebView) {
        super(workflowAppWebView);
    }

    @JavascriptInterface
    public void takePicture(final String successCallback, final String failedCallback){
        // No caption is added and the default quality is used; the size limit argument -1 goes to
        // the compressor unchanged.
        takePicture(successCallback, failedCallback, null, DEFAULT_IMAGE_QUALITY, -1);
    }

    @JavascriptInterface
    public void takePicture(final String successCallback, final String failedCallback, final String textToAppend, final int imageQuality, final int imageSizeLimit){
        // The id names the temporary file and is the value later handed to the success callback,
        // so the page can refer to the image by it.
        final String imageId = generateImageId();
        final File outputFile = serviceConnection.getInternalStorageManager().createFileForTemporaryImage(imageId);
        // The camera runs in another app, so the file is shared as a FileProvider content URI
        // under the package name plus ".provider" rather than as a plain file path.
        final Uri outputFileUri = FileProvider.getUriForFile(workflowAppWebView.getMainActivity(), workflowAppWebView.getMainActivity().getApplicationContext().getPackageName() + ".provider", outputFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        workflowAppWebView.getMainActivity().runActivityForResult(intent, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    Log.w(TAG, "Video captured");
                    // A successful result does not guarantee that the camera wrote the file, so
                    // its existence decides between processing it and failure code 2.
                    if(outputFile.exists()) {
                        String imageTextToAdd = null;
                        if(textToAppend != null){
                            // The caption and timestamp are joined with no separator, so any
                            // spacing must be part of textToAppend.
                            imageTextToAdd = textToAppend + IMAGE_TEXT_TIME_FORMAT.format(new Date());
                        }
                        // Captioning and compression happen before the size check, so the limit
                        // below applies to the processed file rather than the raw capture.
                        ImageUtil.addTextAndCompress(workflowAppWebView.getContext(), outputFile, imageTextToAdd, imageQuality, imageSizeLimit);
                        // For example, a processed file of 1,200,000 bytes exceeds 1,000,000, so
                        // the page gets code 3 and a message is shown instead of the id.
                        if (outputFile.length() > MAX_PICTURE_SIZE) {
                            Log.w(TAG, "Max picture size exceeded");
                            workflowAppWebView.runJavascript(failedCallback + "(3)");
                            workflowAppWebView.displayMessage("Max picture size exceeded");
                        } else {
                            // The id is wrapped in single quotes so it reaches the callback as a
                            // JavaScript string literal.
                            workflowAppWebView.runJavascript(successCallback + "('" + imageId + "')");
                        }
                    }else{
                        Log.w(TAG, "Image capture failed : file not written !");
                        workflowAppWebView.runJavascript(failedCallback + "(2)");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "Image capture canceled");
                    workflowAppWebView.runJavascript(failedCallback + "(1)");
                } else {
                    Log.w(TAG, "Image capture failed");
                    workflowAppWebView.runJavascript(failedCallback + "(2)");
                }
                return true;
            }
        });
    }

    @JavascriptInterface
    public void captureSignature(final String successCallback, final String failedCallback, final int imageQuality, final int imageSizeLimit) {
        Log.v(TAG, "captureSignature");
        final String imageId = generateImageId();
        Log.v(TAG, "Image id = "+imageId);
        final File outputFile = serviceConnection.getInternalStorageManager().createFileForTemporaryImage(imageId);
        final Intent captureIntent = new Intent(workflowAppWebView.getMainActivity().getContext(), CaptureSignature.class);
        // The target is an activity inside this app, so a plain file URI is passed as the output
        // location.
        captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(outputFile));
        workflowAppWebView.getMainActivity().runActivityForResult(captureIntent, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                Log.v(TAG, "onActivityResult");
                if (resultCode == Activity.RESULT_OK) {
                    Log.v(TAG, "Signature captured");
                    if(outputFile.exists()) {
                        // No caption is added; only compression is applied before the id is
                        // reported.
                        ImageUtil.addTextAndCompress(workflowAppWebView.getContext(), outputFile, null, imageQuality, imageSizeLimit);
                        workflowAppWebView.runJavascript(successCallback + "('" + imageId + "')");
                    }else{
                        Log.w(TAG, "Signature capture failed : file not written !");
                        workflowAppWebView.runJavascript(failedCallback + "(2)");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "Signature capture canceled");
                    workflowAppWebView.runJavascript(failedCallback + "(1)");
                } else {
                    Log.w(TAG, "Signature capture failed");
                    workflowAppWebView.runJavascript(failedCallback + "(2)");
                }
                return true;
            }
        });
    }

    @JavascriptInterface
    public void performOcr(final String callback) {
        // Uses the type "VRN" when the page does not choose one.
        performOcr(callback, "VRN");
    }

    @JavascriptInterface
    public void performOcr(final String callback, final String ocrType) {
        final Intent cameraIntent = new Intent(workflowAppWebView.getMainActivity().getContext(), OcrCaptureActivity.class);
        // The OCR activity reads the requested type from the "type" extra.
        cameraIntent.putExtra("type", ocrType);
        workflowAppWebView.getMainActivity().runActivityForResult(cameraIntent, new PreferenceManager.OnActivityResultListener() {
            @Override
            public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    // Recognised text arrives as a string array under "blocks"; a missing array is
                    // treated as failure.
                    String[] blocks = data.getStringArrayExtra("blocks");
                    if (blocks != null) {
                        for (String block : blocks) {
                            Log.d(TAG, "block: " + block);
                        }
                        // The single callback receives 0 followed by the blocks as a JSON array on
                        // success, or just 1 or 2 on cancel or failure.
                        workflowAppWebView.runJavascript(callback + "(0," + JsonUtils.toJson(blocks) + ")");
                    } else {
                        Log.w(TAG, "OCR capture failed");
                        workflowAppWebView.runJavascript(callback + "(2)");
                    }
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    Log.w(TAG, "OCR capture canceled");
                    workflowAppWebView.runJavascript(callback + "(1)");
                } else {
                    Log.w(TAG, "OCR capture failed");
                    workflowAppWebView.runJavascript(callback + "(2)");
                }
                return true;
            }
        });
    }

    @JavascriptInterface
    public void drawOverImage(final String imageId, final String successCallback, final String failedCallback,
                              final int imageQuality, final int imageSizeLimit) {
        Log.v(TAG, "drawOverImage()");
        Log.v(TAG, "input image ID: " + imageId);

        // The id comes from the page and is turned into a path, so anything that is not a bare
        // file name is rejected before any file access.
        if (!isPlainFileName(imageId)) {
            Log.w(TAG, "invalid input image ID");
            workflowAppWebView.runJavascript(failedCallback + "(2)");
            return;
        }

        File inputFile = serviceConnection.getInternalStorageManager().getAttachmentFile(imageId);
        Uri inputFileUri = Uri.fromFile(inputFile);
        Log.v(TAG, "inputFile.exists() ? " + inputFile.exists());
        Log.v(TAG, "inputFile.isFile() ? " + inputFile.isFile());
        Log.v(TAG, "inputFile URI: " + inputFileUri);

        // Both checks are needed: a directory with the same name as the id exists but is not a
        // file, and it ends in failure code 2.
        if (inputFile.exists() && inputFile.isFile()) {
            final String outputImageId = generateImageId();
            Log.v(TAG, "output image ID: " + outputImageId);
            final File outputFile = serviceConnection.getInternalStorageManager().createFileForTemporaryImage(outputImageId);
            Uri outputFileUri = Uri.fromFile(outputFile);

            final Intent intent = new Intent(workflowAppWebView.getMainActivity().getContext(), DrawOverImageActivity.class);
            intent.putExtra("extra_input_file", inputFileUri);
            intent.putExtra("extra_output_file", outputFileUri);
            workflowAppWebView.getMainActivity().runActivityForResult(intent, new PreferenceManager.OnActivityResultListener() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    Log.v(TAG, "onActivityResult");
                    if (resultCode == Activity.RESULT_OK) {
                        Log.v(TAG, "draw over image complete");
                        if(outputFile.exists()) {
                            Log.v(TAG, "output file exists");
                            workflowAppWebView.runJavascript(successCallback + "('" + outputImageId + "')");
                        }else{
                            Log.w(TAG, "draw failed, file not written!");
                            workflowAppWebView.runJavascript(failedCallback + "(2)");
                        }
                    } else if (resultCode == Activity.RESULT_CANCELED) {
                        Log.w(TAG, "draw over image canceled");
                        workflowAppWebView.runJavascript(failedCallback + "(1)");
                    } else {
                        Log.w(TAG, "draw over image failed");
                        workflowAppWebView.runJavascript(failedCallback + "(2)");
                    }
                    return true;
                }
            });
        }else{
            Log.w(TAG, "could not find input file");
            workflowAppWebView.runJavascript(failedCallback + "(2)");
        }
    }

    @JavascriptInterface
    public void startVideoCapture(final String successCallback, final String failedCallback, int frameRate, int width, int cameraSelection){
        // Uses DEFAULT_VIDEO_QUALITY, "LOW", when no quality is given.
        startVideoCapture(successCallback, failedCallback, frameRate, width, cameraSelection, DEFAULT_VIDEO_QUALITY);
    }

    @JavascriptInterface
    public void startVideoCapture(final String successCallback, final String failedCallback, int frameRate, int width, int cameraSelection, String quality){
        CaptureQuality captureQuality;

        try {
            // valueOf needs the exact, case-sensitive name of a CaptureQuality constant.
            captureQuality = CaptureQuality.valueOf(quality);
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Invalid argument: " + quality, e);
            // An invalid quality only logs and returns; neither callback runs, so the page gets no
            // answer.
            return;
        }

        // cameraSelection is an index into CameraSelection.values()
        if (cameraSelection < 0 || cameraSelection >= CameraSelection.values().length) {
            Log.e(TAG, "Wrong camera selection value: " + cameraSelection);
            // An out-of-range camera index likewise returns without calling either callback.
            return;
        }

        serviceConnection.getCaptureManager().startVideoCapture(new CaptureListener() {
            @Override
            public void onSuccess(String id) {
                // Success reports the id chosen by the capture manager for the recording.
                workflowAppWebView.runJavascript(successCallback + "('" + id + "')");
            }

            @Override
            public void onFailure(int errorCode) {
                workflowAppWebView.runJavascript(failedCallback + "(" + errorCode + ")");
            }
        }, frameRate, width, CameraSelection.values()[cameraSelection], captureQuality);
    }

    @JavascriptInterface
    public void startAudioCapture(final String successCallback, final String failedCallback, int audioSource, int audioEncoder, boolean highQuality){
        serviceConnection.getCaptureManager().startAudioCapture(new CaptureListener() {
            @Override
            public void onSuccess(String id) {
                workflowAppWebView.runJavascript(successCallback + "('" + id + "')");
            }

            @Override
            public void onFailure(int errorCode) {
                workflowAppWebView.runJavascript(failedCallback + "(" + errorCode + ")");
            }
        }, audioSource, audioEncoder, highQuality);
    }

    @JavascriptInterface
    public void stopMediaCapture(final String successCallback, final String failedCallback){
        serviceConnection.getCaptureManager().stopMediaCapture(new CaptureListener() {
            @Override
            public void onSuccess(String id) {
                workflowAppWebView.runJavascript(successCallback + "('" + id + "')");
            }

            @Override
            public void onFailure(int errorCode) {
                workflowAppWebView.runJavascript(failedCallback + "(" + errorCode + ")");
            }});
    }

    @JavascriptInterface
    public int getRecordingState(){
        // Returns the position of the state in its enum, so the page depends on the order of the
        // enum constants; reordering them changes the numbers it sees.
        return serviceConnection.getCaptureManager().getState().ordinal();
    }

    @JavascriptInterface
    public String getRecordedMediaIds(boolean includeStopped){
        // The includeStopped flag is forwarded unchanged, and the returned ids are serialised as
        // JSON for the page.
        return JsonUtils.toJson(serviceConnection.getCaptureManager().getRecordedMediaIds(includeStopped));
    }

    @JavascriptInterface
    public boolean setAudioBufferCapacity(int audioBufferCapacity){
        // Only 0 through 99 inclusive are accepted; for example, 100 returns false and leaves the
        // buffer unchanged.
        if (audioBufferCapacity < 0 || audioBufferCapacity > 99) {
            Log.w(TAG, "setAudioBufferCapacity: Capacity too high:" + audioBufferCapacity);
            return false;
        } else {
            serviceConnection.getCaptureManager().getRecordingMediaBuffer().setAudioBufferCapacity(audioBufferCapacity);
            return true;
        }
    }

    @JavascriptInterface
    public boolean setVideoBufferCapacity(int videoBufferCapacity){
        // Uses the same 0 to 99 range as the audio buffer; values outside it return false without
        // touching the buffer.
        if (videoBufferCapacity < 0 || videoBufferCapacity > 99) {
            Log.w(TAG, "setVideoBufferCapacity: Capacity too high:" + videoBufferCapacity);
            return false;
        } else {
            serviceConnection.getCaptureManager().getRecordingMediaBuffer().setVideoBufferCapacity(videoBufferCapacity);
            return true;
        }
    }

    private String generateImageId(){
        // The session id and the millisecond clock are concatenated with no separator. For
        // example, session "s1" at time 42 gives "s142".
        return serviceConnection.getCurrentSessionId() + System.currentTimeMillis();
    }

    private static boolean isPlainFileName(String name) {
        // Beyond rejecting null, empty, ".", "..", slashes, backslashes and NUL, the name must
        // equal its own File.getName(), so it cannot carry any directory part. "photo1" passes,
        // and "a/b" fails.
        return name != null && !name.isEmpty() && !".".equals(name) && !"..".equals(name)
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0
                && name.equals(new File(name).getName());
    }

}
