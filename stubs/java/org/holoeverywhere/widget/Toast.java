/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), which no registry here serves: a thin
 * subclass of the Android class it backports, with only the members the app calls.
 */
package org.holoeverywhere.widget;

import android.content.Context;

/** makeText and the LENGTH_ constants come from android.widget.Toast. */
public class Toast extends android.widget.Toast {

	public Toast(Context context) {
		super(context);
	}
}
