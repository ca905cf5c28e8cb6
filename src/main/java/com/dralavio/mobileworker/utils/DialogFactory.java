/*
 * Builds alert dialogs in two styles. The static methods show a dialog and return at once, running
 * the given Runnable from a button click. Overloads that take resource ids resolve them to strings
 * and delegate to the String versions. The nested Blocking classes post a dialog to the activity's
 * UI thread and park the calling thread on a one-slot queue until a button supplies the answer. If
 * that wait is interrupted, they return a default of "" or false.
 */
package com.dralavio.mobileworker.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.util.Log;
import android.widget.EditText;

import com.dralavio.mobileworker.activity.MobileWorkerActivity;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class DialogFactory {

	public static final String TAG = "DialogFactory";

	public static void displayAlertDialog(final Context context, final int titleId, final int messageId) {
	        
	        displayAlertDialog(context, context.getString(titleId), context.getString(messageId));
    }
	
	public static void displayAlertDialog(final Context context, final String title, final String message) {
	    	displayAlertDialog(context, title, message, null);
    }
	
	/**
	 * OK cancels the dialog and then runs onOk if one was given. A null onOk just closes it.
	 */
	public static void displayAlertDialog(final Context context, final String title, final String message, final Runnable onOk) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick( final DialogInterface dialog, final int which) {
				dialog.cancel();
				if (onOk != null) {
					onOk.run();
				}
			}
		}).show();
	}

	public static void displayConfirmDialog(final Context context, final int titleId, final int messageId, final Runnable yes) {
	    
	    displayConfirmDialog(context, context.getString(titleId), context.getString(messageId), yes);
	}
	
	/**
	 * Confirm dialog with localized button labels. yes must be non-null, because it runs on the
	 * positive click. The negative button only cancels.
	 */
	public static void displayConfirmDialog(final Context context, final String title, final String message, final Runnable yes) {
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton(StringProvider.getString("dialogPositiveButtonLabel", context), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				yes.run();
			}
		})
		.setNegativeButton(StringProvider.getString("dialogNegativeButtonLabel", context), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).show();
	}

	public static void displayBlockingAlertDialog(final Context context, final int titleId, final int messageId,
			final Runnable action) {
		displayBlockingAlertDialog(context, context.getString(titleId), context.getString(messageId), action);
	}

	/**
	 * Since it is not cancelable, Back cannot close it, so Ok is the only way out and action must
	 * be non-null.
	 */
	public static void displayBlockingAlertDialog(final Context context, final String title, final String message,
			final Runnable action) {
		new AlertDialog.Builder(context)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick( final DialogInterface dialog,
						final int which) {
					action.run();
				}
			}).show();

	}

	/**
	 * Runs yes only when the typed text equals password exactly. A null password never matches. On
	 * a mismatch, a separate "Invalid password !" alert appears with the same title.
	 */
	public static void displayPasswordConfirmDialog(final Context context, final String title, final String message, final String password,
			final Runnable yes) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);

		// Set up the input
		final EditText input = new EditText(context);
		// The password variation hides the typed characters.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		builder.setView(input);

		// Set up the buttons
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String typedText = input.getText().toString();
				if (typedText.equals(password)) {
					yes.run();
				} else {
					displayAlertDialog(context, title, "Invalid password !");
				}

			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	/**
	 * Shows a text prompt on the UI thread and blocks the caller until OK is pressed or the prompt
	 * is cancelled. Calling it from the UI thread would block that thread, so the click could
	 * never arrive.
	 */
	public static class BlockingPromptTextDialog {

		CharSequence[] items;
		private MobileWorkerActivity context;
		BlockingQueue<String> blockingQueue;

		public BlockingPromptTextDialog(final MobileWorkerActivity context) {
			this.context = context;
			// One slot, because each prompt yields a single answer.
			blockingQueue = new ArrayBlockingQueue<String>(1);
		}

		/**
		 * Returns the typed text. Cancelling gives "", and an interrupt while waiting also gives
		 * "".
		 */
		public String promptText(final String title) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);

					// Set up the input
					final EditText input = new EditText(context);
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					builder.setView(input);

					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							blockingQueue.add(input.getText().toString());
						}
					});
					// Back or an outside tap answers with an empty string, as an interrupt does.
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							blockingQueue.add("");
						}
					});

					builder.show();
				}
			});

			try {
				// Waits until the OK or cancel listener puts an answer in the queue.
				return blockingQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	public static class BlockingOptionsDialog {

		private MobileWorkerActivity context;
		BlockingQueue<String> blockingQueue;
		CharSequence[] items;

		/**
		 * Copies the choices in order, so the clicked index later picks the same string.
		 */
		public BlockingOptionsDialog(final MobileWorkerActivity context, final String[] choices) {
			this.context = context;
			blockingQueue = new ArrayBlockingQueue<String>(1);

			items = new CharSequence[choices.length];
			int i = 0;
			for (String choice : choices) {
				items[i] = choice;
				Log.d(TAG, "BlockingOptionsDialog : " + choice);
				i++;
			}
		}

		/**
		 * Since the dialog is not cancelable, only a tap on an item ends the wait, apart from an
		 * interrupt, which returns "".
		 */
		public String choice(final String title) {
			context.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle(title);
					builder.setCancelable(false);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Log.v(TAG, "choice : " + which);
							// For example, with choices {"A","B"}, tapping the second row gives
							// which=1 and returns "B".
							blockingQueue.add(items[which].toString());
						}
					});
					builder.show();

				}
			});

			try {
				return blockingQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return "";
		}
	}

	public static class BlockingConfirmDialog {

		private MobileWorkerActivity context;
		BlockingQueue<Boolean> blockingQueue;

		public BlockingConfirmDialog(final MobileWorkerActivity context) {
			this.context = context;
			blockingQueue = new ArrayBlockingQueue<Boolean>(1);
		}

		public boolean confirm(final int titleId, final int messageId) {
			// The resource ids are resolved on the calling thread, before the dialog is posted.
			return confirm(context.getString(titleId), context.getString(messageId), false);
		}
		
		public boolean confirm(final String title, final String message) {
			return confirm(title, message, false);
		}

		/**
		 * yesNo switches the labels from Ok/Cancel to Yes/No. Returns true for the positive
		 * button, and false for the negative one or an interrupt.
		 */
		public boolean confirm(final String title, final String message, final boolean yesNo) {

			context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Not cancelable, so one of the two buttons must answer.
					new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false)
							.setPositiveButton(yesNo ? "Yes" : "Ok", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									blockingQueue.add(true);
								}
							}).setNegativeButton(yesNo ? "No" : "Cancel", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									blockingQueue.add(false);
								}
							}).show();
				}
			});

			try {
				return blockingQueue.take();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return false;
		}
	}
}
