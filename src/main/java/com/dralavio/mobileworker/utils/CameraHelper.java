/*
 * Static camera helpers with no shared state. They choose a video size close to a requested height
 * and aspect ratio, open a camera either by default or by facing direction, and build a
 * timestamped path for a new image or video under a folder in the public Pictures directory.
 */
package com.dralavio.mobileworker.utils;

import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Size;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraHelper {

    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * First pass: keep sizes within 0.1 of w/h that also appear in supportedVideoSizes, picking
     * the smallest height gap. For example, with w=1280 and h=720, 640x480 is skipped for ratio,
     * and 1280x720 (gap 0) beats 1920x1080 (gap 360). Strict less-than keeps the first of equal
     * gaps. Returns null when no candidate is a video size.
     */
    public static Size getOptimalVideoSize(List<Size> supportedPreviewSizes, List<Size> supportedVideoSizes, int w, int h) {
        final double ASPECT_TOLERANCE = 0.1;
        double targetRatio = (double) w / h;
        // With no preview list, the video sizes themselves become the candidates.
        if (supportedPreviewSizes == null) {
            supportedPreviewSizes = supportedVideoSizes;
        }

        // Try to find an size match aspect ratio and size
        Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;
        for (Size size : supportedPreviewSizes) {
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE)
                continue;
            if (Math.abs(size.height - h) < minDiff && supportedVideoSizes.contains(size)) {
                optimalSize = size;
                minDiff = Math.abs(size.height - h);
            }
        }

        // Cannot find the one match the aspect ratio, ignore the requirement
        if (optimalSize == null) {
            // Second pass: the ratio test is dropped and only the closest height among shared
            // sizes counts.
            minDiff = Double.MAX_VALUE;
            for (Size size : supportedPreviewSizes) {
                if (Math.abs(size.height - h) < minDiff && supportedVideoSizes.contains(size)) {
                    optimalSize = size;
                    minDiff = Math.abs(size.height - h);
                }
            }
        }
        return optimalSize;
    }

    public static Camera getDefaultCameraInstance() {
        return Camera.open();
    }

    public static Camera getDefaultBackFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    public static Camera getDefaultFrontFacingCameraInstance() {
        return getDefaultCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
    }

    /**
     * Opens the first camera, in index order, whose facing equals position. Returns null when
     * there is none.
     */
    @SuppressWarnings("deprecation")
    private static Camera getDefaultCamera(int position) {
        // find the total number of cameras available
        int mNumberOfCameras = Camera.getNumberOfCameras();

        // find the ID of the default camera
        CameraInfo cameraInfo = new CameraInfo();
        for (int i = 0; i < mNumberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == position) {
                return Camera.open(i);
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public static File getOutputMediaFile(int type) {
        // Returns null unless external storage is mounted.
        if (!Environment.getExternalStorageState().equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return null;
        }
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "CameraSample");
        // The folder is created on first use. Returns null if it is missing and cannot be created.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs()) {
            Log.d("CameraSample", "failed to create directory");
            return null;
        }
        // Names only resolve to the second, so two calls of the same type within one second give
        // the same path.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File mediaFile;
        // Only a path is built. No file is created here.
        if (type == MEDIA_TYPE_IMAGE) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + timeStamp + ".jpg");
        } else if (type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
        } else {
            // Any type other than the two constants gives null.
            return null;
        }
        return mediaFile;
    }
}
