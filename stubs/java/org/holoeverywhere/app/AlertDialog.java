/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), which no registry here serves: a thin
 * subclass of the Android class it backports, with only the members the app calls.
 */
package org.holoeverywhere.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

	protected AlertDialog(Context context) {
		super(context);
	}

	public static class Builder extends android.app.AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}

		@Override
		public Builder setView(View view) {
			super.setView(view);
			return this;
		}
	}
}
