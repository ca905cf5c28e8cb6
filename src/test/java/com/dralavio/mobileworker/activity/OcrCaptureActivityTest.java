/*
 * Opens the OCR screen with a "type" extra and hands detections straight to screen.processor, as
 * the recognizer would. It then checks the "blocks" string array in the result. detect builds a
 * TextBlock through its non-public SparseArray constructor from zzac lines that share one zzw box.
 * It delivers them on a separate thread, then idles the main looper. With type VRN the single line
 * comes back; with CURRENCY the word line is dropped and "12.50" is kept.
 */
package com.dralavio.mobileworker.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.dralavio.mobileworker.AppHost;
import com.google.android.gms.internal.vision.zzac;
import com.google.android.gms.internal.vision.zzaj;
import com.google.android.gms.internal.vision.zzw;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.TextBlock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;

/**
 * Job 13: the OCR screen answers its caller with the detected text. The test plays the
 * recognizer: it hands a frame's detections to the processor the screen set on the recognizer.
 */
@RunWith(RobolectricTestRunner.class)
public class OcrCaptureActivityTest {

    @Test
    public void detectedRegistrationNumberIsAnsweredAsBlocks() throws Exception {
        Intent intent = new Intent(AppHost.app(), OcrCaptureActivity.class).putExtra("type", "VRN");
        OcrCaptureActivity screen = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup().get();

        detect(screen, 500, 320, "AB 123 C");

        // One accepted detection is enough for the screen to finish with RESULT_OK.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[]{"AB 123 C"},
                shadowOf(screen).getResultIntent().getStringArrayExtra("blocks"));
    }

    @Test
    public void aCurrencyReadingSkipsAWordLine() throws Exception {
        Intent intent = new Intent(AppHost.app(), OcrCaptureActivity.class).putExtra("type", "CURRENCY");
        OcrCaptureActivity screen = Robolectric.buildActivity(OcrCaptureActivity.class, intent).setup().get();
        detect(screen, 530, 330, "Total due", "12.50");
        // Of the two lines "Total due" and "12.50", only the numeric one is answered.
        assertArrayEquals(new String[]{"12.50"}, shadowOf(screen).getResultIntent().getStringArrayExtra("blocks"));
    }

    /** The recognizer's side: a 1280x720 frame whose lines lie in one box, handed over on its own thread. */
    private static void detect(OcrCaptureActivity screen, int left, int top, String... texts) throws Exception {
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.allocate(1280 * 720 * 3 / 2), 1280, 720, ImageFormat.NV21).build();
        zzw box = new zzw(left, top, 200, 60, 0f);
        SparseArray<zzac> lines = new SparseArray<>();
        for (int i = 0; i < texts.length; i++) {
            lines.put(i, new zzac(new zzaj[0], box, box, box, texts[i], 1f, "en", 0, false, 0, 0));
        }
        // The constructor is not public, so it is reached by reflection with setAccessible(true).
        Constructor<TextBlock> ctor = TextBlock.class.getDeclaredConstructor(SparseArray.class);
        ctor.setAccessible(true);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        blocks.put(0, ctor.newInstance(lines));
        // Delivery happens off the main thread, as from the recognizer. join waits for the call to
        // return, and idle then runs anything it handed to the main thread before the caller
        // asserts.
        Thread detector = new Thread(() -> screen.processor.receiveDetections(
                new Detector.Detections<>(blocks, frame.getMetadata(), true)));
        detector.start();
        detector.join();
        AppHost.idle();
    }
}
