/*
 * Quality levels a video capture request can choose from.
 */
package com.dralavio.mobileworker.manager.capture;

public enum CaptureQuality {
    HIGH, LOW, VERY_LOW
}
