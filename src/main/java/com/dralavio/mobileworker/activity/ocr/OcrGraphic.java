package com.dralavio.mobileworker.activity.ocr;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.dralavio.mobileworker.activity.ocr.camera.GraphicOverlay;

import java.util.List;

/**
 * Graphic instance for rendering text position, size, and value within an associated graphic
 * overlay view.
 */
public class OcrGraphic extends GraphicOverlay.Graphic {

    private static final int BB_COLOR = Color.WHITE;
    private static final int TEXT_COLOR = Color.WHITE;

    /**
     * Paints are static and shared by every instance, so changing them restyles all graphics.
     */
    private static Paint bbPaint = new Paint();
    private static Paint textPaint;

    static {
        bbPaint.setColor(BB_COLOR);
        bbPaint.setStyle(Paint.Style.STROKE);
        bbPaint.setStrokeWidth(4.0f);

        textPaint = new Paint();
        textPaint.setColor(TEXT_COLOR);
        textPaint.setTextSize(54.0f);
    }

    private final Text mText;
    /**
     * Not set by the constructor; it stays 0 until setId is called.
     */
    private int mId;

    OcrGraphic(GraphicOverlay overlay, Text text) {
        super(overlay);
        mText = text;

        // Requests a redraw so the new box shows without waiting for another change.
        postInvalidate();
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        this.mId = id;
    }

    /**
     * Draws the text annotations for position, size, and raw value on the supplied canvas.
     */
    @Override
    public void draw(Canvas canvas) {
        if (mText == null) {
            return;
        }

        // Draws the bounding box around the text.
        RectF rect = new RectF(mText.getBoundingBox());
        // The box arrives in frame coordinates; translateX and translateY map it to overlay
        // coordinates.
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, bbPaint);

        // Render the text at the bottom of the box.
        List<? extends Text> components = mText.getComponents();
        for (Text currentText : components) {
            float left = translateX(currentText.getBoundingBox().left);
            float bottom = translateY(currentText.getBoundingBox().bottom);
            // Each component's value is drawn with its baseline on the bottom edge of its own box.
            canvas.drawText(currentText.getValue(), left, bottom, textPaint);
        }
    }

    @Override
    public boolean contains(float x, float y) {
        // Never reports a hit, so hit tests never match this graphic.
        return false;
    }
}
