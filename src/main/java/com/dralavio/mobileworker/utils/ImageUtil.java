/*
 * Rewrites an image file in place. It decodes the file, scales it so its longer side becomes
 * imageSize, turns it upright using the EXIF orientation, optionally stamps red text in the
 * bottom-right corner, and saves the result over the same file as JPEG. Each step hands its bitmap
 * to the next, so the steps must run in this order. The private rotate helper does the rotation. A
 * separate decoder loads a file at reduced resolution.
 */
package com.dralavio.mobileworker.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

public class ImageUtil {

    private static final int DISPLAY_RATIO = 2;
    private static final int IMAGE_TEXT_SIZE = 40;
    private static final int IMAGE_TEXT_MARGINX = 3;
    private static final int IMAGE_TEXT_MARGINY = 3;

    private static final String TAG = "ImageUtil";
    private static final SimpleDateFormat imageTextDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm");


    public static void addTextAndCompress(Context context, File imageFile, String textToPrint, int imageQuality, int imageSize) {

        // The whole file is decoded here, before the output stream truncates the same file further
        // down.
        Bitmap img = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
        Bitmap editedBitmap = null;
        Bitmap correctedBitmap = null;

        Log.v(TAG, "addTextAndCompress() - target longest side: " + imageSize);
        Log.v(TAG, "origin dimensions: " + img.getWidth() + " x " + img.getHeight());

        //EXIF data extraction in order to get the orientation of the camera
        int rotateAngle = 0;
        // If the EXIF data can't be read, rotateAngle stays 0 and the image is kept as decoded.
        // Orientations other than the three rotations, such as mirrored ones, are also treated as
        // 0.
        try {
            ExifInterface camExif = new ExifInterface(imageFile.getPath());
            int exifOrientation = camExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_90){
                rotateAngle = 90;
            }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_180){
                rotateAngle = 180;
            }else if(exifOrientation == ExifInterface.ORIENTATION_ROTATE_270){
                rotateAngle = 270;
            }

            Log.d(TAG, "EXIF orientation angle: " + rotateAngle);

        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }

        //Scaling the image so that its longest side matches imageSize
        if (imageSize > 0) {

            Log.v(TAG, "image requires scaling");

            int sideP = 0;
            int sideL = 0;

            // For example, 3000 x 4000 with imageSize 1600 is portrait, giving sideP 1600 and
            // sideL (int)(3000 * 0.4) = 1200, so the result is 1200 wide and 1600 high. A square
            // image takes the landscape branch.
            if (img.getWidth() < img.getHeight()) {
                Log.d(TAG, "scaling image in portrait...");
                sideP = imageSize;
                sideL = (int) (img.getWidth() * ((double) imageSize / img.getHeight()));
            } else {
                Log.d(TAG, "scaling image in landscape...");
                sideL = imageSize;
                sideP = (int) (img.getHeight() * ((double) imageSize / img.getWidth()));
            }

            Log.v(TAG, "target dimensions: " + sideL + " x " + sideP);
            editedBitmap = Bitmap.createScaledBitmap(img, sideL, sideP, true);

        } else {
            Log.v(TAG, "no scaling required");

            // The copy is made mutable so the Canvas below can draw text on it.
            editedBitmap = img.copy(img.getConfig(), true);
        }

        //Rotating the image according to the EXIF data
        if (rotateAngle != 0) {

            Log.v(TAG, "image requires rotation by angle: " + rotateAngle);

            correctedBitmap = rotate(rotateAngle, editedBitmap);
        } else {
            correctedBitmap = editedBitmap;
        }

        //Draw the given text in the bottom right corner of the picture
        if (textToPrint != null) {

            Log.v(TAG, "draw text over image: " + textToPrint);

            Canvas canvas = new Canvas(correctedBitmap);

            Log.d(TAG, "bitmap dimensions: " + correctedBitmap.getWidth() + " x " + correctedBitmap.getHeight());

            Paint color = new Paint();
            color.setStyle(Paint.Style.FILL);
            color.setColor(Color.RED);
            color.setTextAlign(Paint.Align.LEFT);
            color.setTextSize(IMAGE_TEXT_SIZE);

            Rect rect = new Rect();
            color.getTextBounds(textToPrint, 0, textToPrint.length(), rect);
            Log.v(TAG, "text bounds: " + rect.width() + " x " + rect.height());

            // The text's right edge ends 3 px from the right border. y is the text baseline, 3 px
            // above the bottom. With a 1200 px wide bitmap and 300 px of text, x = 897.
            float x = correctedBitmap.getWidth() - rect.width()
                    - IMAGE_TEXT_MARGINX;
            float y = correctedBitmap.getHeight() - IMAGE_TEXT_MARGINY;
            Log.v(TAG, "text position: (" + x + ", " + y + ")");
            canvas.drawText(textToPrint, x, y, color);
        }

        FileOutputStream fo = null;

        Log.v(TAG, "saving image");

        try {
            // Opening the stream truncates the original file, so the decoded pixels are the only
            // copy left. If the file can't be opened, it is logged and nothing is written.
            fo = new FileOutputStream(imageFile);
            correctedBitmap.compress(Bitmap.CompressFormat.JPEG, imageQuality, fo);

        } catch (FileNotFoundException e) {
            Log.wtf(TAG, "Can't find image file", e);
        } finally {
            try {
                if (fo != null) {
                    fo.flush();
                    fo.close();
                }
                System.gc();
            } catch (IOException e) {
                Log.v(TAG, "IOException", e);
            }
        }
    }


    /**
     * The sample size of 2 halves both width and height, for example 4000 x 3000 decodes to 2000 x
     * 1500.
     */
    public static Bitmap decodeSampledBitmapFromFile(File imageFile, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 2;
        Log.v(TAG, "decodeSampledBitmapFromFile sample size = " + options.inSampleSize);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }


    /*HELPER private methods*/
    private static Bitmap rotate(int rotateAngle, Bitmap mBitmap) {

        //Creating the bitmap with the rotated angles
        Bitmap rotatedBitmap = null;

        // The bitmap is drawn onto a new blank bitmap through a rotation matrix. Any angle other
        // than 180 swaps width and height, for example 1600 x 1200 becomes 1200 x 1600.
        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();

        if( rotateAngle == 180 ){
            rotatedBitmap = Bitmap.createBitmap(w, h, mBitmap.getConfig());

        }else{
            rotatedBitmap = Bitmap.createBitmap(h, w, mBitmap.getConfig());
        }

        Canvas rotatedCanvas = new Canvas(rotatedBitmap);

        Matrix matrix = new Matrix();
        matrix.setRotate(rotateAngle);
        // 90 moves the image left of the origin, 270 above it, 180 both
        matrix.postTranslate( ( rotateAngle == 180 ) ? w : ( rotateAngle == 270 ) ? 0 : h , ( rotateAngle == 180 ) ? h : ( rotateAngle == 270 ) ? w : 0 );

        Paint paint = new Paint();
        rotatedCanvas.drawBitmap(mBitmap, matrix, paint);

        return rotatedBitmap;
    }

}
