/*
 * Keeps only the text lines in each Mobile Vision frame that match a registration-number pattern
 * and lie wholly inside a central part of the frame. For each frame the overlay is cleared and the
 * region is computed from the four ratio fields. Each passing line is then drawn, stored as the
 * last detection and sent to the listener. The overlay and the last value persist between frames;
 * release only clears the overlay.
 */
package com.dralavio.mobileworker.activity.ocr;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;
import com.dralavio.mobileworker.activity.ocr.camera.GraphicOverlay;

import java.util.List;
import java.util.regex.Pattern;

public class VRNDetectorProcessor implements OcrDetectorProcessor {
    private static final String TAG = "OcrDetectorProcessor";

    private GraphicOverlay<OcrGraphic> graphicOverlay;
    private String lastDetectedVrn;
    private TextDetectedListener vrnDetectedListener;

    /**
     * Fractions of frame width and height: 0.2 to 0.8 keeps the middle 60% of the width and 0.35
     * to 0.65 the middle 30% of the height.
     */
    private float boundsLeftMarginRatio = 0.2f;
    private float boundsTopMarginRatio = 0.35f;
    private float boundsRightMarginRatio = 0.8f;
    private float boundsBottomMarginRatio = 0.65f;

    public VRNDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay, TextDetectedListener vrnDetectedListener) {
        this.graphicOverlay = ocrGraphicOverlay;
        this.vrnDetectedListener = vrnDetectedListener;
    }

    // Called by the detector to deliver detection results.
    // If your application called for it, this could be a place to check for
    // equivalent detections by tracking TextBlocks that are similar in location and content from
    // previous frames, or reduce noise by eliminating TextBlocks that have not persisted through
    // multiple detections.
    @Override
    public void receiveDetections(Detector.Detections<TextBlock> detections) {
        // Clearing first removes the previous frame's boxes even when nothing in this frame
        // passes.
        graphicOverlay.clear();
        int frameHeight = detections.getFrameMetadata().getHeight();
        int frameWidth = detections.getFrameMetadata().getWidth();
        // Recomputed per frame from its size: a 1280x720 frame gives (256, 252) to (1024, 468).
        RectF acceptedRegion = new RectF(frameWidth * boundsLeftMarginRatio,
                frameHeight * boundsTopMarginRatio,
                frameWidth * boundsRightMarginRatio,
                frameHeight * boundsBottomMarginRatio);
        SparseArray<TextBlock> items = detections.getDetectedItems();
        // Every line of every block is tested, so several lines can pass in one frame; the
        // listener then fires once for each, and lastDetectedVrn keeps the last in iteration
        // order.
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            List<? extends Text> textComponents = item.getComponents();
            for (Text currentText : textComponents) {
                if (isValidVRNString(currentText.getValue())) {
                    Rect bounds = currentText.getBoundingBox();
                    // Requires the whole bounding box inside the region; a box that only overlaps
                    // it is dropped.
                    if (acceptedRegion.contains(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                        Log.d(TAG, "Line is valid regex and contained within bounds: " + currentText.getValue());
                        lastDetectedVrn = currentText.getValue();
                        graphicOverlay.setLastDetectedVrn(lastDetectedVrn);
                        OcrGraphic graphic = new OcrGraphic(graphicOverlay, currentText);
                        graphicOverlay.add(graphic);
                        vrnDetectedListener.onTextDetected(lastDetectedVrn);
                    }
                }
            }
        }
    }

    /**
     * Frees the resources associated with this detection processor.
     */
    @Override
    public void release() {
        graphicOverlay.clear();
    }

    @Override
    public String getLastDetectedText() {
        return lastDetectedVrn;
    }

    private static boolean isValidVRNString(String inputString) {
        // One or more capitals or spaces, then one to four digits or spaces, then optional
        // capitals: "AB 123 CD" matches, while lowercase "ab 123" does not.
        final String regex = "^[A-Z ]+[0-9 ]{1,4}[A-Z]*$";
        // The length check rejects regex matches shorter than five characters, such as "AB1".
        return Pattern.matches(regex, inputString) && inputString.length() > 4;
    }

    @Override
    public float getBoundsLeftMarginRatio() {
        return boundsLeftMarginRatio;
    }

    @Override
    public float getBoundsTopMarginRatio() {
        return boundsTopMarginRatio;
    }

    @Override
    public float getBoundsRightMarginRatio() {
        return boundsRightMarginRatio;
    }

    @Override
    public float getBoundsBottomMarginRatio() {
        return boundsBottomMarginRatio;
    }
}
