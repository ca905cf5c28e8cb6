package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dralavio.mobileworker.R;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Lets the user sign with a finger and writes the signature as PNG to the path of the
 * MediaStore.EXTRA_OUTPUT file URI. It finishes with RESULT_OK, RESULT_CANCELED, or
 * RESULT_FIRST_USER when the file could not be written.
 */
public class CaptureSignature extends Activity {

	private static final String TAG = "CaptureSignature";

	SignatureView signatureView;
	Button buttonClear, buttonSave, buttonCancel;
	private Uri outputFileUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture_signature);

		outputFileUri = getIntent().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Log.v(TAG, "output file URI: " + outputFileUri);

		LinearLayout container = (LinearLayout) findViewById(R.id.signature_container);
		buttonClear = (Button) findViewById(R.id.signature_clear_button);
		buttonSave = (Button) findViewById(R.id.signature_save_button);
		buttonCancel = (Button) findViewById(R.id.signature_cancel_button);

		signatureView = new SignatureView(this);
		signatureView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		container.addView(signatureView);

		// Save stays disabled until the first stroke. Clear disables it again.
		buttonSave.setEnabled(false);
		buttonSave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					signatureView.save(outputFileUri.getPath());
					setResult(RESULT_OK, new Intent());
				} catch (IOException e) {
					Log.e(TAG, "could not write the signature", e);
					setResult(RESULT_FIRST_USER, new Intent());
				}
				finish();
			}
		});

		buttonClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
				buttonSave.setEnabled(false);
			}
		});

		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}

	public class SignatureView extends View {
		private static final float STROKE_WIDTH = 5f;
		private Paint paint;
		private Path path;

		public SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);

			paint = new Paint();
			path = new Path();
			paint.setAntiAlias(true);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(STROKE_WIDTH);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				buttonSave.setEnabled(true);
				path.moveTo(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < event.getHistorySize(); i++) {
					path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
				}
				path.lineTo(event.getX(), event.getY());
				invalidate();
				return true;
			default:
				return false;
			}
		}

		/**
		 * Writes the strokes, black on white at the view's size, as PNG to the given path.
		 */
		void save(String outputPath) throws IOException {
			Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			FileOutputStream out = new FileOutputStream(outputPath);
			try {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} finally {
				out.close();
			}
		}

		void clear() {
			path.reset();
			invalidate();
		}
	}
}
