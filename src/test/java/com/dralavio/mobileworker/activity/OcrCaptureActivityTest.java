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

        // A 1280x720 frame holding one line of text in the centre: the recognizer's side.
        Frame frame = new Frame.Builder()
                .setImageData(ByteBuffer.allocate(1280 * 720 * 3 / 2), 1280, 720, ImageFormat.NV21).build();
        zzw box = new zzw(500, 320, 200, 60, 0f);
        SparseArray<zzac> lines = new SparseArray<>();
        lines.put(0, new zzac(new zzaj[0], box, box, box, "AB 123 C", 1f, "en", 0, false, 0, 0));
        Constructor<TextBlock> ctor = TextBlock.class.getDeclaredConstructor(SparseArray.class);
        ctor.setAccessible(true);
        SparseArray<TextBlock> blocks = new SparseArray<>();
        blocks.put(0, ctor.newInstance(lines));
        Thread detector = new Thread(() -> screen.processor.receiveDetections(
                new Detector.Detections<>(blocks, frame.getMetadata(), true)));
        detector.start();
        detector.join();
        AppHost.idle();

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertArrayEquals(new String[]{"AB 123 C"},
                shadowOf(screen).getResultIntent().getStringArrayExtra("blocks"));
    }
}
