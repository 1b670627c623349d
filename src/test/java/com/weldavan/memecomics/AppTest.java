/*
 * Base for the Robolectric app tests: one test server per test class, a reset of the shared
 * singletons before each test, and helpers that reach the UI the way a user does. waitFor is the
 * sync point. Background loads finish on other threads and post to the main looper, which
 * Robolectric runs only when told, so tests poll and idle the looper until a condition holds. The
 * menu helpers build the options menu through the window callback, so items carry the titles and
 * visibility the activity's own prepare code gives them.
 */
package com.weldavan.memecomics;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.weldavan.memecomics.adapter.MemoryCache;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.standin.StandInServer;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Shared set-up: the stand-in server, a clean app state, and the user's ways in (menu, rows). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start();
	}

	@Before
	public void cleanState() {
		// Storage is mounted by default; tests that need it removed change that themselves.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// as on Android, bytes that are no image decode to null
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		Repository repository = Repository.getInstance();
		repository.setOffline(false);
		repository.setHD(false);
		// Clears the stored user and posts so no test sees the previous one's login or page.
		repository.add(Repository.USER_KEY, null);
		repository.add(Repository.POSTS_KEY, new ArrayList<Post>());
		RedditClient.getInstance().logout();
		MemoryCache.getInstance().clear();
	}

	/**
	 * Polls up to 400 times at 25 ms, about ten seconds, idling the main looper after each sleep
	 * so posted UI work runs. It then fails with the given description if the condition is still
	 * false; a condition already true returns without sleeping.
	 */
	protected static void waitFor(String what, BooleanSupplier done) {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			ShadowLooper.idleMainLooper();
		}
		assertTrue("waited for " + what, done.getAsBoolean());
	}

	/** Starts the post list and waits for its first page. */
	protected static ActivityController<MemeComicsActivity> launch(Intent intent) {
		// setup runs create, start and resume and makes the activity visible.
		ActivityController<MemeComicsActivity> controller = Robolectric.buildActivity(MemeComicsActivity.class, intent).setup();
		waitFor("first page", () -> list(controller.get()).getVisibility() == View.VISIBLE);
		return controller;
	}

	protected static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listNews);
	}

	protected static Post post(Activity activity, int position) {
		return (Post) list(activity).getAdapter().getItem(position);
	}

	protected static View row(Activity activity, int position) {
		ListView list = list(activity);
		// Builds a fresh row from the adapter instead of reading a child of the list, so it works
		// for positions that are not laid out.
		return list.getAdapter().getView(position, null, list);
	}

	/** The drawable resource a vote arrow shows. */
	protected static int arrow(View row, int id) {
		// Robolectric records the resource id a drawable was made from, which lets tests tell the
		// arrow images apart.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The options menu as the action bar builds it. */
	protected static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		Window.Callback callback = activity.getWindow().getCallback();
		// Create and then prepare, as the platform does before showing the menu, so prepare can
		// change titles and visibility.
		callback.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		callback.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	protected static MenuItem item(MenuBuilder menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle())))
				return item;
			SubMenu sub = item.getSubMenu();
			for (int j = 0; sub != null && j < sub.size(); j++)
				if (title.equals(String.valueOf(sub.getItem(j).getTitle())))
					return sub.getItem(j);
		}
		return null;
	}

	/** Taps the item with that title, as the user would from the action bar. */
	protected static MenuItem select(Activity activity, MenuBuilder menu, String title) {
		MenuItem item = item(menu, title);
		assertNotNull("menu item " + title, item);
		activity.getWindow().getCallback().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		return item;
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}
}
