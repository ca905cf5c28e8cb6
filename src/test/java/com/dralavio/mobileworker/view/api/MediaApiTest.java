/*
 * Checks the MwMedia bridge of the orders page. A photo is taken by a camera app and stored scaled
 * as an attachment. Text is read through OcrCaptureActivity. Audio is recorded, stopped and listed
 * under one id. An image id that points outside the attachment folder is refused. Every step is
 * driven by answering the started intent or calling the bridge, then reading the callback the app
 * loads into the page.
 */
package com.dralavio.mobileworker.view.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.activity.MainActivity;
import com.dralavio.mobileworker.activity.OcrCaptureActivity;
import com.dralavio.mobileworker.manager.capture.RecordingState;
import com.dralavio.mobileworker.view.WorkflowAppWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Job 45: MwMedia takes a photo with the camera app, reads text, records audio, and refuses a bad image id. */
@RunWith(RobolectricTestRunner.class)
public class MediaApiTest {

    @Before
    public void setUp() throws Exception {
        AppHost.start();
        AppHost.forgetFileProviderRoots();
        AppHost.serveService();
    }

    @After
    public void tearDown() {
        AppHost.stop();
    }

    @Test
    public void captureCallsAnswerThePageWithMediaIds() throws Exception {
        MainActivity main = AppHost.login("worker1", "secret1", 2);
        WorkflowAppWebView page = main.getMapAppsWebViews().get("orders");
        AppHost.pageReady(page);
        MediaApi media = (MediaApi) shadowOf(page).getJavascriptInterface("MwMedia");

        // the camera app writes its photo where the content URI points: mw_tmp/ is Pictures/ in the app's external files
        media.takePicture("took", "failed", "Order 42 ", 50, 320);
        Intent camera = AppHost.startedForResult(main, i -> MediaStore.ACTION_IMAGE_CAPTURE.equals(i.getAction())).intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // For example, a URI path /mw_tmp/p.jpg maps to p.jpg in the external Pictures folder.
        File target = new File(main.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getPath().substring("/mw_tmp/".length()));
        try (OutputStream out = new FileOutputStream(target)) {
            // A 640x480 JPEG at quality 90 stands in for the camera app's photo.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is returned, because the photo is already at the EXTRA_OUTPUT location.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);
        AppHost.idle();
        // The callback passes a single-quoted word id, and group 1 is the attachment id looked up
        // below.
        Matcher took = Pattern.compile("javascript:took\\('(\\w+)'\\)").matcher(shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl(), took.matches());
        String photo = AppHost.service.getInternalStorageManager().getAttachmentFile(took.group(1)).getPath();
        // The 640-pixel-wide photo must come back 320 wide.
        assertEquals(320, BitmapFactory.decodeFile(photo).getWidth()); // scaled to the size asked for

        media.performOcr("read");
        Intent ocr = AppHost.startedForResult(main, i -> i.getComponent() != null
                && i.getComponent().getClassName().equals(OcrCaptureActivity.class.getName())).intent;
        // The result carries the read text as a string array extra named blocks.
        shadowOf(main).receiveResult(ocr, Activity.RESULT_OK, new Intent().putExtra("blocks", new String[] {"AB12 CDE"}));
        AppHost.idle();
        // The callback receives 0 and then the text lines as a JSON array.
        assertEquals("javascript:read(0,[\"AB12 CDE\"])", shadowOf(page).getLastLoadedUrl());

        media.startAudioCapture("recording", "failed", 60, 2, false);
        AppHost.idle();
        Matcher recording = Pattern.compile("javascript:recording\\('(\\w+)'\\)").matcher(shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getLastLoadedUrl(), recording.matches());
        // The recording state is reported as the enum's ordinal.
        assertEquals(RecordingState.RECORDING_AUDIO.ordinal(), media.getRecordingState());
        media.stopMediaCapture("stopped", "failed");
        AppHost.idle();
        // Stopping answers with the same id that starting returned, and that id is the only one
        // listed.
        assertEquals("javascript:stopped('" + recording.group(1) + "')", shadowOf(page).getLastLoadedUrl());
        assertEquals("[\"" + recording.group(1) + "\"]", media.getRecordedMediaIds(false));

        // an image id that climbs out of the attachment folder is refused
        media.drawOverImage("../config", "drawn", "failed", 50, 0);
        AppHost.idle();
        // The failure callback is called with the code 2.
        assertEquals("javascript:failed(2)", shadowOf(page).getLastLoadedUrl());
    }
}
