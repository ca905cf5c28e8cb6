/*
 * Camera choices a video capture request can ask for.
 */
package com.dralavio.mobileworker.manager.capture;

public enum CameraSelection {
    DEFAULT, FRONT, BACK
}
