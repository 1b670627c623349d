/*
 * Robolectric tests of the post list: the first page and its rows, votes coming back as likes,
 * switching subreddit and sort, loading the next page on scroll, refreshing, losing the network,
 * HD thumbnails and sharing a post. Every test reads results from Repository's shared post list,
 * which the activity fills from background loads. Checks therefore go through waitFor rather than
 * asserting right after an action.
 */
package com.weldavan.memecomics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.android.internal.view.menu.MenuBuilder;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public class PostListTest extends AppTest {

	private static List<Post> posts() {
		return Repository.getInstance().getPosts();
	}

	@Test
	public void browse() {
		RedditClient.getInstance().login("bob", "foreveralone7");
		MemeComicsActivity activity = launch(null).get();
		assertEquals(20, list(activity).getCount());
		View first = row(activity, 0);
		assertEquals("Rage 21: Phone at one percent", text(first, R.id.news_list_title));
		assertEquals(post(activity, 0).body.upVotes.toString(), text(first, R.id.news_list_up_votes));
		assertEquals(post(activity, 0).body.downVotes.toString(), text(first, R.id.news_list_down_votes));
		assertEquals(R.drawable.upvote_big_bw, arrow(first, R.id.upvote_button));
		assertEquals(R.drawable.downvote_big_bw, arrow(first, R.id.downvote_button));
		// Thumbnails come from ImageLoader's worker threads, so the wait reads the list's laid-out
		// child, not a freshly built row.
		waitFor("thumbnail", () -> ((ImageView) list(activity).getChildAt(0).findViewById(R.id.news_list_image)).getDrawable() != null);

		// bob's votes come back as likes and show on the arrows
		RedditClient.getInstance().vote(post(activity, 1).body.name, 1);
		RedditClient.getInstance().vote(post(activity, 2).body.name, -1);
		// Votes sent straight through the client show only after a reload; the wait checks likes
		// so it cannot pass on the old list.
		activity.reloadPosts();
		waitFor("reload", () -> posts().size() == 20 && posts().get(1).body.likes != null);
		assertEquals(R.drawable.upvote_big, arrow(row(activity, 1), R.id.upvote_button));
		assertEquals(R.drawable.downvote_big, arrow(row(activity, 2), R.id.downvote_button));
		assertEquals(R.drawable.upvote_big_bw, arrow(row(activity, 2), R.id.upvote_button));
	}

	@Test
	public void subreddit() {
		MemeComicsActivity activity = launch(null).get();
		// Navigation items 1 and 2 must load posts that report the matching subreddit names.
		activity.getActionBar().setSelectedNavigationItem(1);
		waitFor("all rages", () -> !posts().isEmpty() && "allrages".equals(posts().get(0).body.subreddit));
		activity.getActionBar().setSelectedNavigationItem(2);
		waitFor("advice animals", () -> !posts().isEmpty() && "adviceanimals".equals(posts().get(0).body.subreddit));
	}

	@Test
	public void sort() {
		MemeComicsActivity activity = launch(null).get();
		List<String> hot = names();
		TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
		tabs.setCurrentTab(1);
		// Waits until the names differ from the hot page, since the list first still holds the old
		// posts.
		waitFor("new posts", () -> posts().size() > 1 && !names().equals(hot));
		for (int i = 1; i < posts().size(); i++)
			assertTrue("newest first", posts().get(i - 1).body.timestamp >= posts().get(i).body.timestamp);
		tabs.setCurrentTab(3);
		// Differing from hot is not enough here, because the new page differs too; the score order
		// of the first two posts tells top from new.
		waitFor("top posts", () -> posts().size() > 1 && score(0) >= score(1) && !names().equals(hot));
		for (int i = 1; i < posts().size(); i++)
			assertTrue("best first", score(i - 1) >= score(i));
	}

	private static int score(int i) {
		// Ups minus downs; for example 120 up and 20 down gives 100.
		return posts().get(i).body.upVotes - posts().get(i).body.downVotes;
	}

	@Test
	public void nextPage() {
		MemeComicsActivity activity = launch(null).get();
		AbsListView.OnScrollListener scroll = shadowOf(list(activity)).getOnScrollListener();
		// First visible 10 with 5 visible out of 20 leaves 5 rows below the view, so no load
		// starts.
		scroll.onScroll(list(activity), 10, 5, 20);
		assertEquals("more than 2 rows left", 20, posts().size());
		// Background tasks now queue on a paused executor, so the test can count how many loads
		// the next scroll events start.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// 15 plus 4 leaves 1 row and 15 plus 5 leaves none; both are near the end, yet only one
		// load may be queued while one is pending.
		scroll.onScroll(list(activity), 15, 4, 20);
		scroll.onScroll(list(activity), 15, 5, 20);
		assertEquals("one load for both scroll events", 1, background.runAll());
		waitFor("second page", () -> posts().size() > 20);
		// A set of names as large as the list shows the second page repeats no post.
		assertEquals("no post twice", posts().size(), new HashSet<Object>(names()).size());
	}

	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Post p : posts())
			names.add(p.body.name);
		return names;
	}

	@Test
	public void refresh() {
		MemeComicsActivity activity = launch(null).get();
		// Cutting the list to one post means a full 20 afterwards proves a reload took place.
		posts().subList(1, posts().size()).clear();
		select(activity, menu(activity), "Refresh");
		waitFor("refreshed from the menu", () -> posts().size() == 20);

		posts().subList(1, posts().size()).clear();
		activity.findViewById(R.id.refreshText).performClick();
		waitFor("refreshed from the error view", () -> posts().size() == 20);
	}

	@Test
	public void noNetwork() {
		ActivityController<MemeComicsActivity> controller = launch(null);
		View error = controller.get().findViewById(R.id.errorLayout);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, pause and resume re-check connectivity and switch to the error
		// view.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		controller.pause().resume();
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(View.GONE, list(controller.get()).getVisibility());

		// back online the error view stays until a refresh, and a lost connection brings it back
		shadowOf(connectivity).setActiveNetworkInfo(online);
		error.findViewById(R.id.refreshText).performClick();
		waitFor("list again", () -> list(controller.get()).getVisibility() == View.VISIBLE);
		// The connectivity broadcast saying there is no connection must bring back the error view
		// without a pause.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		waitFor("error view", () -> error.getVisibility() == View.VISIBLE);
	}

	@Test
	public void hd() {
		ActivityController<MemeComicsActivity> controller = launch(null);
		MemeComicsActivity activity = controller.get();
		// In HD mode the thumbnail url loses the size suffix the normal one carries, and the
		// choice is stored in the app's preferences.
		assertEquals("http://i.imgur.com/m3XX5gjl.png", posts().get(1).body.smallUrl);
		MenuBuilder menu = menu(activity);
		select(activity, menu, activity.getString(R.string.options_hd_on));
		waitFor("hd posts", () -> posts().size() == 20);
		assertEquals("http://i.imgur.com/m3XX5gj.png", posts().get(1).body.smallUrl);
		assertEquals(activity.getString(R.string.options_hd_off), item(menu, activity.getString(R.string.options_hd_off)).getTitle());
		assertTrue(activity.getSharedPreferences(MemeComicsActivity.PREFS_FILE, 0).getBoolean("IS_HD", false));
	}

	@Test
	public void sharePost() {
		MemeComicsActivity activity = launch(null).get();
		row(activity, 0).findViewById(R.id.share_list_button).performClick();
		Intent chooser = nextStarted(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", share.getType());
		// The shared text starts with the title, a dash and the post's url.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(posts().get(0).body.title + " - " + posts().get(0).body.url));
	}
}
