package com.dralavio.mobileworker.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.text.TextRecognizer;
import com.dralavio.mobileworker.R;
import com.dralavio.mobileworker.activity.ocr.CurrencyDetectorProcessor;
import com.dralavio.mobileworker.activity.ocr.OcrDetectorProcessor;
import com.dralavio.mobileworker.activity.ocr.OcrGraphic;
import com.dralavio.mobileworker.activity.ocr.TextDetectedListener;
import com.dralavio.mobileworker.activity.ocr.VRNDetectorProcessor;
import com.dralavio.mobileworker.activity.ocr.camera.GraphicOverlay;

import java.io.IOException;

/**
 * Camera preview whose frames go to a TextRecognizer. Extra "type" picks the processor: "VRN"
 * (the default) for registration numbers, anything else for amounts. The first accepted text is
 * answered with RESULT_OK and a String[] extra "blocks"; Cancel answers RESULT_CANCELED.
 */
public class OcrCaptureActivity extends Activity implements TextDetectedListener {

	private static final String TAG = "OcrCaptureActivity";

	public static final String EXTRA_TYPE = "type";
	public static final String EXTRA_BLOCKS = "blocks";
	public static final String TYPE_VRN = "VRN";

	private GraphicOverlay<OcrGraphic> graphicOverlay;
	OcrDetectorProcessor processor;
	private CameraSource cameraSource;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ocr_capture);

		String type = getIntent().getStringExtra(EXTRA_TYPE);
		if (type == null) {
			type = TYPE_VRN;
		}
		Log.v(TAG, "OCR type: " + type);

		graphicOverlay = (GraphicOverlay<OcrGraphic>) findViewById(R.id.ocr_graphic_overlay);
		if (TYPE_VRN.equals(type)) {
			processor = new VRNDetectorProcessor(graphicOverlay, this);
		} else {
			processor = new CurrencyDetectorProcessor(graphicOverlay, this);
		}
		// The overlay reads the processor's bounds on every draw.
		graphicOverlay.setProcessor(processor);

		TextRecognizer textRecognizer = new TextRecognizer.Builder(getApplicationContext()).build();
		textRecognizer.setProcessor(processor);
		if (!textRecognizer.isOperational()) {
			// The native detector is downloaded by Play services on first use; until then the
			// frames give no detections.
			Log.w(TAG, "Detector dependencies are not yet available.");
		}

		cameraSource = new CameraSource.Builder(getApplicationContext(), textRecognizer)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedPreviewSize(1280, 1024)
				.setRequestedFps(2.0f)
				.setAutoFocusEnabled(true)
				.build();

		SurfaceView preview = (SurfaceView) findViewById(R.id.ocr_preview);
		preview.getHolder().addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				startCameraSource(holder);
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				cameraSource.stop();
			}
		});

		findViewById(R.id.ocr_cancel_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		});
	}

	private void startCameraSource(SurfaceHolder holder) {
		try {
			cameraSource.start(holder);
		} catch (IOException | SecurityException e) {
			Log.e(TAG, "Unable to start camera source.", e);
			return;
		}
		Size size = cameraSource.getPreviewSize();
		if (size == null) {
			return;
		}
		// Frames arrive rotated upright, so in portrait the preview's sides swap.
		int min = Math.min(size.getWidth(), size.getHeight());
		int max = Math.max(size.getWidth(), size.getHeight());
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			graphicOverlay.setCameraInfo(min, max, cameraSource.getCameraFacing());
		} else {
			graphicOverlay.setCameraInfo(max, min, cameraSource.getCameraFacing());
		}
	}

	@Override
	protected void onDestroy() {
		// Also releases the recognizer and, through it, the processor.
		cameraSource.release();
		super.onDestroy();
	}

	/**
	 * Called by the processor on the detector's thread, possibly several times per frame.
	 */
	@Override
	public void onTextDetected(final String text) {
		Log.d(TAG, "text detected: " + text);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isFinishing()) {
					return;
				}
				Intent data = new Intent();
				data.putExtra(EXTRA_BLOCKS, new String[]{text});
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
