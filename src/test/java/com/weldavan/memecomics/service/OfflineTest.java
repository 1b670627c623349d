/*
 * Tests of offline mode: setting up a download in OfflineActivity, running OfflineDownloadService
 * and OfflineTask, their failure notifications, reading saved posts offline, and going back
 * online. download runs the service's intent handling directly on the test thread with a chosen
 * amount of free space. saved reads back the post list the download wrote with Java serialization.
 * As the tests read them, notification 1 marks a finished download and notification 2 a failure.
 */
package com.weldavan.memecomics.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.weldavan.memecomics.AppTest;
import com.weldavan.memecomics.MemeComicsActivity;
import com.weldavan.memecomics.OfflineActivity;
import com.weldavan.memecomics.R;
import com.weldavan.memecomics.ViewerActivity;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.tasks.OfflineTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class OfflineTest extends AppTest {

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the download service as Android would, for total posts of that page type, with that much free space. */
	private static void download(int choice, int total, int freeBlocks) {
		// Registers 1 << 20 total blocks for the cache folder when there is one, with freeBlocks
		// both free and available; 0 free blocks makes the space check fail.
		if (OfflineTask.cacheFolder(app()) != null)
			ShadowStatFs.registerStats(OfflineTask.cacheFolder(app()), 1 << 20, freeBlocks, freeBlocks);
		Intent intent = new Intent(app(), OfflineDownloadService.class).putExtra("TOTAL", total).putExtra("CHOICE", choice).putExtra("IS_HD", false);
		OfflineDownloadService service = Robolectric.buildService(OfflineDownloadService.class, intent).create().get();
		// onHandleIntent runs synchronously here, so the download is complete when download
		// returns; onDestroy then runs the service's teardown.
		service.onHandleIntent(intent);
		service.onDestroy();
	}

	private static Notification notification(int id) {
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@SuppressWarnings("unchecked")
	private static ArrayList<Post> saved() throws Exception {
		// The file the download writes the whole post list to.
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(OfflineTask.getOfflineArrayPath(app())))) {
			return (ArrayList<Post>) in.readObject();
		}
	}

	@Test
	public void offlineSetup() throws Exception {
		MemeComicsActivity list = launch(null).get();
		select(list, menu(list), list.getString(R.string.offline_off));
		Intent setup = nextStarted(list);
		assertEquals(OfflineActivity.class.getName(), setup.getComponent().getClassName());

		OfflineActivity offline = Robolectric.buildActivity(OfflineActivity.class, setup).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.hot_layout).getVisibility());
		((Spinner) offline.findViewById(R.id.offline_category)).setSelection(2);
		((RadioGroup) offline.findViewById(R.id.offline_radiogroup)).check(R.id.controv_check);
		// Choosing controversial hides the hot layout and shows the controversial one; each bar's
		// value shows as text, with hot staying at 25.
		assertEquals(View.GONE, offline.findViewById(R.id.hot_layout).getVisibility());
		assertEquals(View.VISIBLE, offline.findViewById(R.id.controv_layout).getVisibility());
		((SeekBar) offline.findViewById(R.id.controv_bar)).setProgress(7);
		assertEquals("7", ((TextView) offline.findViewById(R.id.controv_text)).getText().toString());
		assertEquals("25", ((TextView) offline.findViewById(R.id.hot_text)).getText().toString());
		offline.findViewById(R.id.offline_hd_switch).performClick();
		// Drains any services already recorded, so the next one read is the one the button starts.
		while (shadowOf(offline).getNextStartedService() != null)
			;
		offline.findViewById(R.id.offline_button).performClick();
		Intent start = shadowOf(offline).getNextStartedService();
		assertEquals(7, start.getIntExtra("TOTAL", -1));
		assertTrue(start.getBooleanExtra("IS_HD", false));
		assertEquals("category 2, controversial", 10, start.getIntExtra("CHOICE", -1));
		assertEquals(offline.getString(R.string.offline_toast_start), ShadowToast.getTextOfLatestToast());
		// Starting the download also closes the setup screen.
		assertTrue(offline.isFinishing());

		// with saved posts it asks first; No clears them and sets up a new download
		File folder = new File(OfflineTask.cacheFolder(list));
		folder.mkdirs();
		// An empty saved-list file is enough for the menu to see saved posts.
		assertTrue(new File(OfflineTask.getOfflineArrayPath(list)).createNewFile());
		select(list, menu(list), list.getString(R.string.offline_off));
		android.app.AlertDialog ask = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(list.getString(R.string.popup_offline_title), shadowOf(ask).getTitle().toString());
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits until the folder is empty before checking that setup opens again.
		waitFor("new setup", () -> folder.list().length == 0);
		assertEquals(OfflineActivity.class.getName(), nextStarted(list).getComponent().getClassName());
	}

	@Test
	public void offlineDownload() throws Exception {
		// A first launch has no running download in the prefs, so nothing is restarted.
		assertNull("nothing to restart on a first launch", shadowOf(launch(null).get()).getNextStartedService());

		// All Rages top opens with an imgur album, which is no image: the next post takes its place;
		// 22 posts take two pages
		download(7, 22, 1 << 20);
		ArrayList<Post> posts = saved();
		assertEquals("trimmed to TOTAL", 22, posts.size());
		assertEquals("t3_0u3mt", posts.get(0).body.name);
		HashSet<String> names = new HashSet<String>();
		for (int i = 0; i < 22; i++) {
			// Files are numbered by position in the saved list, from 0.png through 21.png.
			assertEquals(new File(OfflineTask.cacheFolder(app()), i + ".png"), posts.get(i).body.cacheFile);
			names.add(posts.get(i).body.name);
		}
		assertEquals("no post twice", 22, names.size());
		assertTrue(posts.get(2).body.cacheFile.length() > 0);
		assertEquals(app().getString(R.string.offline_notification_message), shadowOf(notification(1)).getContentText());
		// The running flag in the prefs is cleared once the download ends.
		assertFalse(app().getSharedPreferences(MemeComicsActivity.PREFS_FILE, 0).getBoolean(OfflineDownloadService.PREFS_OFFLINE, true));

		// the task does the same work for its callers: 2 posts, HD
		new OfflineTask(app()).execute(2, 7, 0);
		// The task runs in the background, so the saved file is polled until it holds 2 posts; a
		// failed read of a half-written file counts as not done yet.
		waitFor("task's posts", () -> {
			try {
				return saved().size() == 2;
			} catch (Exception e) {
				return false;
			}
		});
		Post first = saved().get(0);
		assertEquals("t3_0u3mt", first.body.name);
		assertEquals(new File(OfflineTask.cacheFolder(app()), "0.png"), first.body.cacheFile);
		// In HD the thumbnail url is the full image url.
		assertEquals(first.body.imageUrl, first.body.smallUrl);

		// a download the prefs still mark as running starts again on resume
		app().getSharedPreferences(MemeComicsActivity.PREFS_FILE, 0).edit().putBoolean(OfflineDownloadService.PREFS_OFFLINE, true)
				.putInt(OfflineDownloadService.PREFS_TOTAL, 5).putInt(OfflineDownloadService.PREFS_CHOICE, 6).commit();
		// Built without waiting for posts: only the restart intent matters, and it must carry the
		// stored total and choice.
		MemeComicsActivity list = Robolectric.buildActivity(MemeComicsActivity.class).setup().get();
		Intent again = shadowOf(list).getNextStartedService();
		assertEquals(5, again.getIntExtra("TOTAL", 0));
		assertEquals(6, again.getIntExtra("CHOICE", 0));
	}

	@Test
	public void downloadFailures() {
		// Zero free blocks give the no-space failure, an empty folder and no success notification.
		download(0, 2, 0);
		assertEquals(app().getString(R.string.offline_notification_error_nospace), shadowOf(notification(2)).getContentText());
		assertEquals(0, new File(OfflineTask.cacheFolder(app())).list().length);
		assertNull(notification(1));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		download(0, 2, 1 << 20);
		assertNotNull("no storage", notification(2));
		assertNull(notification(1));

		// All Rages top holds 24 images
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Asks for 30 posts from a listing of 24 images, so the download runs out and fails.
		download(7, 30, 1 << 20);
		assertNotNull("listing ran out", notification(2));
		assertNull(notification(1));
	}

	@Test
	public void offlineReading() {
		download(0, 3, 1 << 20);
		// The success notification's intent opens the list in offline mode.
		Intent open = shadowOf(notification(1).contentIntent).getSavedIntent();
		assertEquals(OfflineDownloadService.OFFLINE_INTENT, open.getAction());
		MemeComicsActivity list = launch(open).get();
		assertTrue(Repository.getInstance().isOffline());
		// Offline, the sort tabs and the vote and share buttons are hidden, and the list shows the
		// 3 saved posts.
		assertEquals(View.GONE, list.findViewById(android.R.id.tabs).getVisibility());
		assertEquals(3, list(list).getCount());
		View row = row(list, 0);
		assertEquals(View.GONE, row.findViewById(R.id.upvote_button).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.share_list_button).getVisibility());
		// The thumbnail is awaited because images load off the UI thread.
		waitFor("local thumbnail", () -> ((ImageView) list(list).getChildAt(0).findViewById(R.id.news_list_image)).getDrawable() != null);

		list(list).performItemClick(row, 1, 1);
		Intent view = nextStarted(list);
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, view).setup().get();
		// The viewer shows the saved image right after setup, with no wait.
		assertNotNull(((ImageView) viewer.findViewById(R.id.zoomview)).getDrawable());

		MenuBuilder menu = menu(list);
		select(list, menu, list.getString(R.string.options_login));
		// Login and HD are refused offline with toasts.
		assertEquals(list.getString(R.string.offline_login), ShadowToast.getTextOfLatestToast());
		select(list, menu, list.getString(R.string.options_hd_on));
		assertEquals(list.getString(R.string.offline_hd), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backOnline() {
		download(0, 3, 1 << 20);
		MemeComicsActivity list = launch(shadowOf(notification(1).contentIntent).getSavedIntent()).get();
		MenuBuilder menu = menu(list);
		select(list, menu, list.getString(R.string.offline_on));
		// Going online clears offline mode, shows the tabs, reloads 20 posts and switches the menu
		// item back.
		assertFalse(Repository.getInstance().isOffline());
		assertEquals(View.VISIBLE, list.findViewById(android.R.id.tabs).getVisibility());
		waitFor("online posts", () -> list(list).getCount() == 20);
		assertNotNull(item(menu, list.getString(R.string.offline_off)));
	}
}
