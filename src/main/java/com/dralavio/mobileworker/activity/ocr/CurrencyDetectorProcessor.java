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

/**
 * Accepts text lines that contain a number-like run and lie wholly inside a narrow centre strip of
 * the frame, and reports each one to the listener.
 */
public class CurrencyDetectorProcessor implements OcrDetectorProcessor {
    private static final String TAG = "OcrDetectorProcessor";

    private GraphicOverlay<OcrGraphic> graphicOverlay;
    private String lastDetectedCurrency;
    private TextDetectedListener vrnDetectedListener;

    /**
     * Fractions of frame width (left/right) and height (top/bottom). The accepted region is the
     * middle 20% of width and 10% of height.
     */
    private float boundsLeftMarginRatio = 0.4f;
    private float boundsTopMarginRatio = 0.45f;
    private float boundsRightMarginRatio = 0.6f;
    private float boundsBottomMarginRatio = 0.55f;

    public CurrencyDetectorProcessor(GraphicOverlay<OcrGraphic> ocrGraphicOverlay, TextDetectedListener vrnDetectedListener) {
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
        // Cleared first so only this frame's matches are drawn. With no matches the overlay stays
        // empty, but lastDetectedCurrency keeps its previous value.
        graphicOverlay.clear();
        int frameHeight = detections.getFrameMetadata().getHeight();
        int frameWidth = detections.getFrameMetadata().getWidth();
        // Ratios become pixels for each frame: a 1280x720 frame gives (512, 324) to (768, 396).
        RectF acceptedRegion = new RectF(frameWidth * boundsLeftMarginRatio,
                frameHeight * boundsTopMarginRatio,
                frameWidth * boundsRightMarginRatio,
                frameHeight * boundsBottomMarginRatio);
        SparseArray<TextBlock> items = detections.getDetectedItems();
        for (int i = 0; i < items.size(); ++i) {
            TextBlock item = items.valueAt(i);
            List<? extends Text> textComponents = item.getComponents();
            for (Text currentText : textComponents) {
                if (isValidCurrencyString(currentText.getValue())) {
                    Rect bounds = currentText.getBoundingBox();
                    // The whole line box must be inside the region; a line crossing an edge is
                    // dropped.
                    if (acceptedRegion.contains(bounds.left, bounds.top, bounds.right, bounds.bottom)) {
                        Log.d(TAG, "Line is valid regex and contained within bounds: " + currentText.getValue());
                        // Every match overwrites the field and fires the listener. One frame can
                        // notify several times, and the last match in iteration order wins.
                        lastDetectedCurrency = currentText.getValue();
                        graphicOverlay.setLastDetectedVrn(lastDetectedCurrency);
                        OcrGraphic graphic = new OcrGraphic(graphicOverlay, currentText);
                        graphicOverlay.add(graphic);
                        vrnDetectedListener.onTextDetected(lastDetectedCurrency);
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
        return lastDetectedCurrency;
    }

    private static boolean isValidCurrencyString(String inputString) {
        // With .* on both sides, this only needs one digit somewhere on a single line. "12.50"
        // passes; "abcd" and "Total due" fail.
        final String regex = "^.*[0-9][0-9 .]{0,9}.*$";
        // Needs at least four characters, so "1.5" is rejected.
        return Pattern.matches(regex, inputString) && inputString.length() > 3;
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
