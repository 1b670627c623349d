/*
 * Checks AppRater through real activity launches: no prompt on the first start, a prompt once the
 * stored count and first-start time meet both thresholds, and none after the rate button.
 * rateDialog looks through all shown dialogs for a showing one with the rate title, since other
 * dialogs may be shown too.
 */
package com.weldavan.memecomics.dialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.weldavan.memecomics.AppTest;
import com.weldavan.memecomics.MemeComicsActivity;
import com.weldavan.memecomics.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AppRaterTest extends AppTest {

	private static AlertDialog rateDialog(MemeComicsActivity activity) {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (dialog.isShowing() && activity.getString(R.string.rate_title).equals(String.valueOf(shadowOf(dialog).getTitle())))
				return (AlertDialog) dialog;
		return null;
	}

	@Test
	public void ratePrompt() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
		MemeComicsActivity first = launch(null).get();
		assertNull("not on the first start", rateDialog(first));

		// A count of 6 and a first start four days back, so the next launch counts 7 and passes
		// the three-day check.
		prefs.edit().putLong("launch_count", 6).putLong("date_firstlaunch", System.currentTimeMillis() - 4 * 24 * 3600 * 1000L).commit();
		MemeComicsActivity seventh = launch(null).get();
		AlertDialog ask = rateDialog(seventh);
		assertNotNull("asked on the seventh start after three days", ask);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("store page", () -> prefs.getBoolean("dontshowagain", false));
		Intent store = nextStarted(seventh);
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.weldavan.memecomics", store.getDataString());

		// Clears remembered dialogs so the last check cannot find the earlier prompt.
		ShadowDialog.reset();
		assertNull("never again", rateDialog(launch(null).get()));
	}
}
