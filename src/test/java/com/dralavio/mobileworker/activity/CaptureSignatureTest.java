/*
 * Opens the signature screen with a file Uri in MediaStore.EXTRA_OUTPUT, draws one stroke by
 * dispatching touch events to its signature view, and taps save. The file must then decode to an
 * image as wide as the view, and the result must be RESULT_OK. A second screen, given a different
 * file, is cancelled and must answer RESULT_CANCELED. open builds each screen from its intent and
 * runs the main looper before handing it back.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/** Job 12: the signature screen writes the drawn signature to its caller's file, or cancels. */
@RunWith(RobolectricTestRunner.class)
public class CaptureSignatureTest {

    @Test
    public void savedStrokeIsWrittenAsImageAndCancelAnswersCanceled() throws Exception {
        File output = new File(AppHost.app().getCacheDir(), "signature.tmp");
        CaptureSignature screen = open(output);
        // A positive width means layout has run, so the image-width comparison below has a real
        // size to match.
        assertTrue(screen.signatureView.getWidth() > 0);
        long t = SystemClock.uptimeMillis();
        // The three events share downTime t, with event times 0, 20 and 40 ms later, forming one
        // stroke from (10,10) through (60,40) to (120,30).
        screen.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        screen.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 60, 40, 0));
        screen.signatureView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 120, 30, 0));
        screen.findViewById(R.id.signature_save_button).performClick();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Bitmap image = BitmapFactory.decodeFile(output.getPath());
        assertNotNull(image);
        assertEquals(screen.signatureView.getWidth(), image.getWidth());

        // A separate file keeps the cancelled screen from being judged by the file written above.
        CaptureSignature cancelled = open(new File(AppHost.app().getCacheDir(), "other.tmp"));
        cancelled.findViewById(R.id.signature_cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
    }

    private static CaptureSignature open(File output) {
        Intent intent = new Intent(AppHost.app(), CaptureSignature.class)
                .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
        CaptureSignature screen = Robolectric.buildActivity(CaptureSignature.class, intent).setup().get();
        // AppHost.idle runs the main looper, so work posted during setup is done before the caller
        // touches the view.
        AppHost.idle();
        return screen;
    }
}
