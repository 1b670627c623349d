/*
 * The start command's host: it plays Android's launcher and device under Robolectric. It starts the
 * stand-in server, opens the manifest's MAIN/LAUNCHER activity with the network connected and
 * external storage mounted, waits for the first load, prints each row the list shows (title, up,
 * down) and writes a PNG of the window (system property standin.screenshot). It is no test and
 * does no user's clicks; run it with the README's start command.
 */
package com.weldavan.memecomics.standin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.weldavan.memecomics.R;
import com.weldavan.memecomics.adapter.MemoryCache;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	@Test
	public void launch() throws Exception {
		StandInServer.start();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
				.asSubclass(Activity.class), launch).setup().get();

		ListView list = (ListView) activity.findViewById(R.id.listNews);
		waitFor(() -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++)
				if (MemoryCache.getInstance().get(((Post) list.getItemAtPosition(i)).body.smallUrl) == null)
					return false;
			return true;
		});

		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println(text(row, R.id.news_list_title) + "  up " + text(row, R.id.news_list_up_votes)
					+ "  down " + text(row, R.id.news_list_down_votes));
		}

		View window = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(System.getProperty("standin.screenshot"))) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println(Repository.getInstance().getPosts().size() + " rows; window written to " + System.getProperty("standin.screenshot"));
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Android runs its main looper on its own thread, but here queued UI work runs only when
	 * idleMainLooper is called, once every 50 ms. After 300 tries (about 15 seconds) the wait ends
	 * without failing, and the caller goes on.
	 */
	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}
}
