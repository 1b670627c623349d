/*
 * Counts app starts in a private preferences file and, from the seventh start once three days have
 * passed since the first, shows a dialog asking for a store rating. app_launched must run on every
 * start. The rate and never buttons stop all further asking, while later resets the count so the
 * prompt returns after seven more starts.
 */
package com.weldavan.memecomics.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.weldavan.memecomics.R;

/**
 * Asks for a store rating once the app has been started often enough over enough days.
 */
public class AppRater {

	private static final String PREFS_FILE = "apprater";
	private static final String DONT_SHOW = "dontshowagain";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String FIRST_LAUNCH = "date_firstlaunch";

	private static final int DAYS_UNTIL_PROMPT = 3;
	private static final int LAUNCHES_UNTIL_PROMPT = 7;

	/**
	 * Called on every start: counts the launch and asks when both thresholds are reached.
	 */
	public static void app_launched(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		// Once rate or never is chosen, starts are no longer even counted.
		if (prefs.getBoolean(DONT_SHOW, false))
			return;

		SharedPreferences.Editor editor = prefs.edit();
		long launches = prefs.getLong(LAUNCH_COUNT, 0) + 1;
		editor.putLong(LAUNCH_COUNT, launches);

		// Zero means no first start is stored yet, so the current time becomes the first start.
		long firstLaunch = prefs.getLong(FIRST_LAUNCH, 0);
		if (firstLaunch == 0) {
			firstLaunch = System.currentTimeMillis();
			editor.putLong(FIRST_LAUNCH, firstLaunch);
		}
		editor.commit();

		// The 24L makes the product long arithmetic; three days is 259,200,000 ms. Example: a
		// first start at time T and a seventh start at T plus four days pass both tests.
		if (launches >= LAUNCHES_UNTIL_PROMPT && System.currentTimeMillis() >= firstLaunch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000)
			showRateDialog(context, prefs);
	}

	private static void showRateDialog(final Context context, final SharedPreferences prefs) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW, true).commit();
						context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// ask again after another round of launches
						prefs.edit().putLong(LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW, true).commit();
					}
				})
				.show();
	}
}
