/*
 * A Mobile Vision text-block processor that also exposes its last accepted text and the four frame
 * ratios bounding its accepted region.
 */
package com.dralavio.mobileworker.activity.ocr;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.text.TextBlock;

public interface OcrDetectorProcessor extends Detector.Processor<TextBlock> {
    String getLastDetectedText();

    float getBoundsLeftMarginRatio();

    float getBoundsTopMarginRatio();

    float getBoundsRightMarginRatio();

    float getBoundsBottomMarginRatio();
}
