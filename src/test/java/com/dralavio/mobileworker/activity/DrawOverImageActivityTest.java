/*
 * Writes a 200x100 white PNG to the cache and opens the drawing screen with input and output Uris.
 * It checks that save stays disabled until a stroke is drawn, and that saving finishes with
 * RESULT_OK and writes a 200x100 image. It also checks that cancel answers RESULT_CANCELED. Last,
 * it checks that a missing source answers RESULT_ERROR with a "message" extra. All three screens
 * use one intent, the last one with its input replaced.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dralavio.mobileworker.AppHost;
import com.dralavio.mobileworker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** Job 11: drawing over a real image file saves the drawn image; cancel and a missing source answer as the screen says. */
@RunWith(RobolectricTestRunner.class)
public class DrawOverImageActivityTest {

    @Test
    public void drawnStrokeIsSavedToTheOutputFileAndCancelAnswersCanceled() throws Exception {
        File in = new File(AppHost.app().getCacheDir(), "in.png");
        File out = new File(AppHost.app().getCacheDir(), "out.png");
        // With a known size of 200x100, the output checks can confirm the saved file keeps the
        // source's dimensions.
        Bitmap white = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream stream = new FileOutputStream(in)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        Intent intent = new Intent(AppHost.app(), DrawOverImageActivity.class)
                .putExtra(DrawOverImageActivity.EXTRA_INPUT_FILE, Uri.fromFile(in))
                .putExtra(DrawOverImageActivity.EXTRA_OUTPUT_FILE, Uri.fromFile(out));

        DrawOverImageActivity draw = Robolectric.buildActivity(DrawOverImageActivity.class, intent).setup().get();
        AppHost.idle();
        View save = draw.findViewById(R.id.save_button);
        // Disabled before any stroke, so an unchanged image cannot be saved.
        assertFalse(save.isEnabled());
        View canvas = draw.drawView;
        // All three points lie on y=20 between x=10 and x=150, inside the 200x100 source.
        touch(canvas, MotionEvent.ACTION_DOWN, 10, 20);
        touch(canvas, MotionEvent.ACTION_MOVE, 100, 20);
        touch(canvas, MotionEvent.ACTION_UP, 150, 20);
        assertTrue(save.isEnabled());
        save.performClick();
        // Saving completes asynchronously, so the test waits for the screen to finish before
        // reading the result or the file.
        assertTrue(AppHost.waitFor(draw::isFinishing, 10));
        assertEquals(Activity.RESULT_OK, shadowOf(draw).getResultCode());
        Bitmap saved = BitmapFactory.decodeFile(out.getPath()); // drawn over the full-size source, not the screen copy
        assertEquals(200, saved.getWidth());
        assertEquals(100, saved.getHeight());

        DrawOverImageActivity cancelled = Robolectric.buildActivity(DrawOverImageActivity.class, intent).setup().get();
        cancelled.findViewById(R.id.cancel_button).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());

        // new Intent(intent) copies the extras, so the override leaves the shared intent as it
        // was; none.png is never written, so setup alone must produce the error result.
        DrawOverImageActivity missing = Robolectric.buildActivity(DrawOverImageActivity.class, new Intent(intent)
                .putExtra(DrawOverImageActivity.EXTRA_INPUT_FILE, Uri.fromFile(new File(in.getParent(), "none.png")))).setup().get();
        assertEquals(DrawOverImageActivity.RESULT_ERROR, shadowOf(missing).getResultCode());
        assertEquals("source image not found", shadowOf(missing).getResultIntent().getStringExtra("message"));
    }

    /**
     * Each event uses the current uptime as both down time and event time; only the action and
     * coordinates vary.
     */
    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
