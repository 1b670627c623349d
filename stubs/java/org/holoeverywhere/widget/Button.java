/*
 * Stand-in for HoloEverywhere (org.holoeverywhere), which no registry here serves: a thin
 * subclass of the Android class it backports, with only the members the app calls.
 */
package org.holoeverywhere.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends android.widget.Button {

	public Button(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
