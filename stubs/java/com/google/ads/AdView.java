/*
 * Stand-in for the AdMob SDK's AdView, which no registry here serves: an ad service is not
 * rebuilt, so this view stays empty and loadAd does nothing.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * AdMob's loadAd fetches an ad; this never does.
	 */
	public void loadAd(AdRequest request) {
	}
}
