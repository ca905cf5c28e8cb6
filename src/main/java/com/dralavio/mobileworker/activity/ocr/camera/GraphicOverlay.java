package com.dralavio.mobileworker.activity.ocr.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.dralavio.mobileworker.activity.ocr.OcrDetectorProcessor;

import java.util.HashSet;
import java.util.Set;

/**
 * A view which renders a series of custom graphics to be overlaid on top of an associated preview
 * (i.e., the camera preview).  The creator can add graphics objects, update the objects, and remove
 * them, triggering the appropriate drawing and invalidation within the view.
 * <p/>
 * Supports scaling and mirroring of the graphics relative the camera's preview properties.  The
 * idea is that detection items are expressed in terms of a preview size, but need to be scaled up
 * to the full view size, and also mirrored in the case of the front-facing camera.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

  private static final String TAG = "GraphicOverlay";

  /**
   * mLock guards the graphics set, the preview size and the facing. onDraw reads these under it,
   * so add, remove, clear and setCameraInfo may be called from a thread other than the UI thread.
   */
  private final Object mLock = new Object();
  /**
   * The scale factors are recomputed in onDraw as canvas size over preview size. They stay 1.0
   * until a non-zero preview size is set.
   */
  private float mWidthScaleFactor = 1.0f;
  private float mHeightScaleFactor = 1.0f;

  // 0 = back-facing camera, 1 = front-facing camera
  private int mFacing = 0;
  private Set<T> mGraphics = new HashSet<>();

  private int mPreviewWidth;
  private int mPreviewHeight;
  private OcrDetectorProcessor processor;

  /**
   * Base class for a custom graphics object to be rendered within the graphic overlay.
   * Subclass this and implement the abstract method to express how to update graphics
   * for the overlay.
   */
  public static abstract class Graphic {
    private GraphicOverlay mOverlay;

    public Graphic(GraphicOverlay overlay) {
      mOverlay = overlay;
    }
    /**
     * Draw the graphic on the supplied canvas.
     */

    public abstract void draw(Canvas canvas);
    public abstract boolean contains(float x, float y);

    /**
     * Adjusts a horizontal value of the supplied value from the preview scale.
     */
    public float scaleX(float horizontal) {
      return horizontal * mOverlay.mWidthScaleFactor;
    }

    /**
     * Adjusts a vertical value of the supplied value from the preview scale.
     */
    public float scaleY(float vertical) {
      return vertical * mOverlay.mHeightScaleFactor;
    }

    /**
     * Adjusts the x coordinate from the preview's coordinate system to the view coordinate system.
     */
    public float translateX(float x) {
      // mirror for the front-facing camera
      if (mOverlay.mFacing == 1) {
        // The front camera is mirrored by measuring from the right edge. For example, a view width
        // of 1080 and a scaled x of 100 give 980.
        return mOverlay.getWidth() - scaleX(x);
      } else {
        return scaleX(x);
      }
    }

    /**
     * Adjusts the y coordinate from the preview's coordinate system to the view coordinate system.
     */
    public float translateY(float y) {
      return scaleY(y);
    }

    /**
     * Forwards to the overlay's View.postInvalidate, which may be called off the UI thread.
     */
    public void postInvalidate() {
      mOverlay.postInvalidate();
    }
  }

  public GraphicOverlay(Context context, AttributeSet attrs) {
    super(context, attrs);
    Log.i(TAG, "GraphicOverlay view created");
    // One paint is shared by the area rectangle and the text: a green 4 px stroke, with 40 px text
    // centred on its x.
    paintGreen = new Paint();
    paintGreen.setColor(Color.GREEN);
    paintGreen.setStyle(Paint.Style.STROKE);
    paintGreen.setStrokeWidth(4);
    paintGreen.setTextAlign(Paint.Align.CENTER);
    paintGreen.setTextSize(40);
  }

  public void setProcessor(OcrDetectorProcessor provider) {
    this.processor = provider;
  }

  /**
   * Removes all graphics from the overlay.
   */
  public void clear() {
    synchronized (mLock) {
      mGraphics.clear();
    }
    // The redraw is requested after the lock is released, so onDraw can take the lock without
    // waiting on this call.
    postInvalidate();
  }

  /**
   * Adds a graphic to the overlay.
   */
  public void add(T graphic) {
    synchronized (mLock) {
      mGraphics.add(graphic);
    }
    postInvalidate();
  }

  /**
   * Removes a graphic from the overlay.
   */
  public void remove(T graphic) {
    synchronized (mLock) {
      mGraphics.remove(graphic);
    }
    postInvalidate();
  }

  /**
   * Sets the camera attributes for size and facing direction, which informs how to transform image coordinates later.
   */
  public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
    synchronized (mLock) {
      mPreviewWidth = previewWidth;
      mPreviewHeight = previewHeight;
      mFacing = facing;
    }
    postInvalidate();
  }

  private Paint paintGreen;
  private String lastDetectedVrn;

  public void setLastDetectedVrn(String lastDetectedVrn) {
    this.lastDetectedVrn = lastDetectedVrn;
  }

  /**
   * Draws the overlay with its associated graphic objects.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    synchronized (mLock) {
      if ((mPreviewWidth != 0) && (mPreviewHeight != 0)) {
        // For example, a canvas 1080 wide over a preview 720 wide gives a factor of 1.5. A zero
        // preview size skips this to avoid dividing by zero, and the previous factors are kept.
        mWidthScaleFactor = (float) canvas.getWidth() / (float) mPreviewWidth;
        mHeightScaleFactor = (float) canvas.getHeight() / (float) mPreviewHeight;
      }

      // Each ratio gives a preview coordinate, which is then scaled to view space. With a preview
      // width of 720, a left ratio of 0.1 and a factor of 1.5, the left edge is at 108.
      // setProcessor must be called before the first draw, because processor is dereferenced here.
      RectF mAreaRect = new RectF(
          mPreviewWidth * processor.getBoundsLeftMarginRatio() * mWidthScaleFactor,
          mPreviewHeight * processor.getBoundsTopMarginRatio() * mHeightScaleFactor,
          mPreviewWidth * processor.getBoundsRightMarginRatio() * mWidthScaleFactor,
          mPreviewHeight * processor.getBoundsBottomMarginRatio() * mHeightScaleFactor);
      canvas.drawRect(mAreaRect, paintGreen);

      // This runs under mLock, and iterating the HashSet gives no fixed order. A Graphic's draw
      // must not add or remove graphics, because changing the set during iteration throws
      // ConcurrentModificationException.
      for (Graphic graphic : mGraphics) {
        graphic.draw(canvas);
      }

      // The field is not guarded by mLock, so it is read once. The null check and drawText then
      // use the same value.
      String lastDetectedVrn = this.lastDetectedVrn;
      if (lastDetectedVrn != null) {
        // The text is centred horizontally, 50 px below the bottom of the area rectangle.
        canvas.drawText(lastDetectedVrn, canvas.getWidth() / 2, mAreaRect.bottom + 50, paintGreen);
      }
    }
  }
}
