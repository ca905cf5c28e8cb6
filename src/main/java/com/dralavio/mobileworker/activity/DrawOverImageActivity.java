package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dralavio.mobileworker.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user draw red strokes over the image at EXTRA_INPUT_FILE and writes the result as PNG
 * to the path of EXTRA_OUTPUT_FILE. It finishes with RESULT_OK, RESULT_CANCELED, or RESULT_ERROR
 * with a "message" extra.
 */
public class DrawOverImageActivity extends Activity {

	public static final String EXTRA_INPUT_FILE = "extra_input_file";
	public static final String EXTRA_OUTPUT_FILE = "extra_output_file";
	public static final int RESULT_ERROR = 354;

	private static final String TAG = "DrawOverImageActivity";

	DrawOverImageView drawView;
	LinearLayout drawViewContainer;
	Button buttonClear, buttonSave, buttonCancel;
	private Uri inputFileUri, outputFileUri;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This call must come before setContentView, or the window feature cannot be applied.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_draw_over_image);

		Intent startIntent = getIntent();
		inputFileUri = startIntent.getParcelableExtra(EXTRA_INPUT_FILE);
		outputFileUri = startIntent.getParcelableExtra(EXTRA_OUTPUT_FILE);
		Log.v(TAG, "image input file URI: " + inputFileUri);
		Log.v(TAG, "output file URI: " + outputFileUri);

		drawViewContainer = (LinearLayout) findViewById(R.id.draw_view_container);
		buttonClear = (Button) findViewById(R.id.clear_button);
		buttonSave = (Button) findViewById(R.id.save_button);
		buttonCancel = (Button) findViewById(R.id.cancel_button);

		// Save stays disabled until the first touch. Clear disables it again.
		buttonSave.setEnabled(false);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayLoadingIcon();
				// Both listener methods are called on the save thread, not the UI thread.
				drawView.save(new OnSaveListener() {
					@Override
					public void onSaved() {
						Log.v(TAG, "saved successfully");
						dismissLoadingIcon();
						// Create the result Intent
						Intent intent = new Intent();
						setResult(Activity.RESULT_OK, intent);
						finish();
					}

					@Override
					public void onError() {
						Log.e(TAG, "failed to save result");
						dismissLoadingIcon();
						sendErrorResult("error while attempting to save result");
					}
				});
			}
		});

		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.v(TAG, "Panel Cleared");
				drawView.clear();
				buttonSave.setEnabled(false);
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel everything
				// Create the result Intent
				Intent intent = new Intent();
				// cancelled
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});

		// Runs after the buttons are wired. If the input cannot be opened, the activity finishes
		// here with RESULT_ERROR.
		setup();
	}

	@Override
	protected void onDestroy() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * Display loading icon if not already displayed
	 */
	public void displayLoadingIcon() {
		if (progressDialog == null || !progressDialog.isShowing()) {
			progressDialog = ProgressDialog.show(this, null, getString(R.string.saving));
		}
	}

	/**
	 * Dismiss any loading icon
	 */
	public void dismissLoadingIcon() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// The reference is dropped even when the dialog was not showing.
		progressDialog = null;
	}

	/**
	 * Return an error result
	 * 
	 * @param message
	 *            A message about the error
	 */
	private void sendErrorResult(String message) {
		Intent intent = new Intent();
		if (message != null) {
			intent.putExtra("message", message);
		}

		setResult(RESULT_ERROR, intent);
		finish();
	}

	private void setup() {
		Log.v(TAG, "setup()");

		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(inputFileUri));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "could not locate origin bitmap!");
			e.printStackTrace();
			sendErrorResult("source image not found");
			return;
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;

		drawView = new DrawOverImageView(this, null);
		drawView.setBackgroundColor(Color.WHITE);
		drawView.setSourceBitmap(bitmap);
		drawView.setLayoutParams(params);
		drawViewContainer.addView(drawView);
	}

	public class DrawOverImageView extends View {
		private static final float STROKE_WIDTH = 7f;
		private Matrix matrix;
		private Paint paint;
		private Path path;
		private Bitmap sourceBitmap, scaledBitmap;
		private float scaleFactor;

		public DrawOverImageView(Context context, AttributeSet attrs) {
			super(context, attrs);

			matrix = new Matrix();
			paint = new Paint();
			path = new Path();

			paint.setAntiAlias(true);
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(STROKE_WIDTH);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// Sizing runs only on the first layout (old size 0x0). Later size changes keep the
			// first scaleFactor and scaled bitmap.
			if (oldw == 0 && oldh == 0) {
				int imgH = sourceBitmap.getHeight();
				int imgW = sourceBitmap.getWidth();
				int finH = drawViewContainer.getHeight();
				int finW = drawViewContainer.getWidth();

				/** Determine scaling factor for redrawn image **/
				float viewRatio = ((float)finW) / finH;
				float imgRatio = ((float)imgW) / imgH;

				if (imgRatio > viewRatio) {
                    finH = (int)(finW / imgRatio);
					scaleFactor = ((float)imgW) / finW;
				} else {
                    finW = (int)(finH * imgRatio);
					scaleFactor = ((float)imgH) / finH;
				}

				Log.v(TAG, "scale factor: " + scaleFactor);
                final int calculatedWidth   = finW;
                final int calculatedHeight  = finH;

                // The resize is posted because changing layout params inside onSizeChanged happens
                // during layout. Posting applies it after the current pass.
                drawView.post(new Runnable() {
                    @Override
                    public void run() {
                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)drawView.getLayoutParams();
                        layoutParams.width = calculatedWidth;
                        layoutParams.height = calculatedHeight;
                        drawView.setLayoutParams(layoutParams);
                    }
                });

				scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, finW, finH, true);
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (scaledBitmap == null) {
				Log.w(TAG, "scaled bitmap is null, nothing to draw yet");
				return;
			}

			// matrix is identity, so the scaled bitmap is drawn at 0,0, and touch coordinates line
			// up with it.
			canvas.drawBitmap(scaledBitmap, matrix, paint);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			buttonSave.setEnabled(true);
			int action = event.getAction();

			switch (action) {
			case MotionEvent.ACTION_DOWN:
				// Each touch-down starts a new subpath. All strokes build up in one path until
				// clear().
				path.moveTo(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				// Batched historical points are added so that fast strokes keep their shape
				// instead of becoming straight segments.
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(event.getX(), event.getY());
				invalidate();
				return true;
			default:
				// Returning false for other actions, such as cancel, leaves the path unchanged.
				return false;
			}
		}

		public void save(final OnSaveListener onSaveListener) {
			Log.v(TAG, "save()");

			Thread saveThread = new Thread() {
				@Override
				public void run() {
					super.run();

					// Draws on a mutable copy of the full-resolution source, so the original
					// bitmap is never modified.
					Bitmap originCopy = sourceBitmap.copy(sourceBitmap.getConfig(), true);
					Canvas canvas = new Canvas(originCopy);
					Matrix m = new Matrix();
					m.setScale(scaleFactor, scaleFactor);

					Path transformedPath = new Path();
					// Maps screen coordinates back to source pixels. The stroke width is not
					// scaled, so with scaleFactor 4 the saved lines look a quarter as thick
					// relative to the image.
					path.transform(m, transformedPath);
					canvas.drawPath(transformedPath, paint);

					try {
						// getPath() is used as a filesystem path, so the output URI must be a file
						// URI.
						FileOutputStream fileOutputStream = new FileOutputStream(outputFileUri.getPath());
						// PNG is lossless, so the quality argument of 100 has no effect.
						originCopy.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
						try {
							fileOutputStream.flush();
						} finally {
							fileOutputStream.close();
						}

						onSaveListener.onSaved();
						return;
					} catch (FileNotFoundException e) {
						Log.e(TAG, "could not find output file!");
						e.printStackTrace();
					} catch (IOException e) {
						Log.e(TAG, "IOException whilst trying to compress and save bitmap!");
						e.printStackTrace();
					}

					// Reached only when an exception skips the return after onSaved().
					onSaveListener.onError();
				}
			};

			saveThread.start();
		}

		public void clear() {
			Log.v(TAG, "clear()");
			// Only the strokes are removed; the scaled image stays.
			path.reset();
			invalidate();
		}

		public void setSourceBitmap(Bitmap bitmap) {
			Log.v(TAG, "setSourceBitmap");
			sourceBitmap = bitmap;
		}
	}

	private interface OnSaveListener {
		public void onSaved();

		public void onError();
	}
}
