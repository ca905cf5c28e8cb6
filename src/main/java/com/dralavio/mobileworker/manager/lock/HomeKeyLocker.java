/*
 * Shows a zero-sized, transparent, non-cancelable dialog in a system-level window over the given
 * activity, and its view swallows every touch. lock and unlock keep at most one overlay: lock does
 * nothing while one is shown, and unlock clears the field so a later lock builds a new one.
 */
package com.dralavio.mobileworker.manager.lock;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class HomeKeyLocker {

	private OverlayDialog mOverlayDialog;

	public void lock(Activity activity) {
		if (mOverlayDialog == null) {
			mOverlayDialog = new OverlayDialog(activity);
			mOverlayDialog.show();
		}
	}

	public void unlock() {
		if (mOverlayDialog != null) {
			mOverlayDialog.dismiss();
			mOverlayDialog = null;
		}
	}

	private static class OverlayDialog extends AlertDialog {
		public OverlayDialog(Activity activity) {
			super(activity);

			// 类型
			WindowManager.LayoutParams params = getWindow().getAttributes() ;
			params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
			// 背景昏暗度
			params.dimAmount = 0.f;
			// Zero width and height, with no dimming, keep the overlay from showing or darkening
			// anything.
			params.width = 0;
			params.height = 0;
			params.gravity = Gravity.BOTTOM;
			getWindow().setAttributes(params);

			// FLAG_SHOW_WHEN_LOCKED | FLAG_NOT_TOUCH_MODAL
			getWindow().setFlags(0x00080020, 0x00FFFFFF);

			setOwnerActivity(activity);
			// Not cancelable, so the back key cannot dismiss it; only unlock removes it.
			setCancelable(false);
		}

		@Override
		protected final void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout contentView = new FrameLayout(getContext());
			contentView.setBackgroundColor(Color.TRANSPARENT);
			setContentView(contentView);
		}

		// consumes every touch event
		@Override
		public final boolean dispatchTouchEvent(MotionEvent event) {
			return true;
		}
	}
}
