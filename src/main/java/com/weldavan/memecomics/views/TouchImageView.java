/*
 * Plain ImageView subclass that adds only the two-argument constructor used when it is inflated
 * from a layout.
 */
package com.weldavan.memecomics.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that ImagePager asks before taking a horizontal drag.
 */
public class TouchImageView extends ImageView {

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
