/*
 * Lets a pager of images pass horizontal drags to a TouchImageView child while that view can still
 * scroll, paging only once the image reaches its edge; other children keep the pager's default
 * check.
 */
package com.weldavan.memecomics.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class ImagePager extends ViewPager {
	
	public ImagePager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImagePager(Context context) {
		super(context);
	}
	
	@SuppressLint("NewApi")
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		// A zoomed image gets the horizontal scroll before the pager does
		if (v instanceof TouchImageView) {
			TouchImageView tiv = (TouchImageView)v;
			// dx is the finger's movement, the opposite sign of the view's scroll direction, so a
			// rightward drag (dx > 0) asks whether the image can scroll left.
			return tiv.canScrollHorizontally(-dx);
		}
		return super.canScroll(v, checkV, dx, x, y);
		
	}

}
