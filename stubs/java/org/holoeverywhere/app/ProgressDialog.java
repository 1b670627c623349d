/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), which no registry here serves: a thin
 * subclass of the Android class it backports, with only the members the app calls.
 */
package org.holoeverywhere.app;

import android.content.Context;

public class ProgressDialog extends android.app.ProgressDialog {

	public ProgressDialog(Context context) {
		super(context);
	}

	public static ProgressDialog show(Context context, CharSequence title, CharSequence message) {
		return show(context, title, message, false);
	}

	/**
	 * Unlike Android's ProgressDialog.show, setCancelable(false) is never called, so the dialog
	 * stays cancelable.
	 */
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, boolean indeterminate) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.show();
		return dialog;
	}
}
