/*
 * Robolectric tests of logging in and out, keeping a session across pause and resume, the account
 * lookup, and voting on a row. They drive the activity through AppTest's menu, dialog and row
 * helpers against the server AppTest starts. They read RedditClient and Repository directly as
 * process-wide singletons, which AppTest resets before each test.
 */
package com.weldavan.memecomics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.android.internal.view.menu.MenuBuilder;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * The latest dialog Robolectric saw shown, whichever screen opened it.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * Fills the login dialog opened from the menu and presses its positive button; the result
	 * arrives later, so callers wait on a toast or a menu change.
	 */
	private static void logIn(MemeComicsActivity activity, MenuBuilder menu, String user, String password) {
		select(activity, menu, activity.getString(R.string.options_login));
		AlertDialog dialog = dialog();
		((EditText) dialog.findViewById(R.id.popup_username)).setText(user);
		((EditText) dialog.findViewById(R.id.popup_password)).setText(password);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void login() {
		MemeComicsActivity activity = launch(null).get();
		MenuBuilder menu = menu(activity);
		logIn(activity, menu, "alice", "wrong");
		// The error toast comes after the background login finishes, hence the wait rather than a
		// direct check.
		waitFor("wrong password toast", () -> "Username and/or password is incorrect".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(RedditClient.getInstance().isLoggedIn());

		select(activity, menu, activity.getString(R.string.options_login));
		// The reopened dialog is prefilled with the user name of the failed attempt.
		assertEquals("the last user name", "alice", ((EditText) dialog().findViewById(R.id.popup_username)).getText().toString());
		dialog().dismiss();
		logIn(activity, menu, "alice", "trollface42");
		waitFor("logout item", () -> item(menu, activity.getString(R.string.options_logout)) != null);
		assertTrue(RedditClient.getInstance().isLoggedIn());
		// A successful login reloads the first page of 20 posts.
		waitFor("reload", () -> list(activity).getVisibility() == View.VISIBLE && Repository.getInstance().getPosts().size() == 20);

		// In offline mode logout is refused with a toast instead of a confirm dialog.
		Repository.getInstance().setOffline(true);
		select(activity, menu, activity.getString(R.string.options_logout));
		assertEquals(activity.getString(R.string.offline_login), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logout() {
		RedditClient.getInstance().login("alice", "trollface42");
		MemeComicsActivity activity = launch(null).get();
		MenuBuilder menu = menu(activity);
		select(activity, menu, activity.getString(R.string.options_logout));
		assertEquals(activity.getString(R.string.logout_dialog_message, "alice"), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("login item", () -> item(menu, activity.getString(R.string.options_login)) != null);
		assertFalse(RedditClient.getInstance().isLoggedIn());
	}

	@Test
	public void stayingLoggedIn() {
		ActivityController<MemeComicsActivity> controller = launch(null);
		// Logging in after launch and logging out between pause and resume shows that resume
		// brings back the session saved at pause rather than keeping the live state.
		RedditClient.getInstance().login("bob", "foreveralone7");
		controller.pause();
		RedditClient.getInstance().logout();
		controller.resume();
		assertTrue(RedditClient.getInstance().isLoggedIn());
		assertEquals("bob", RedditClient.getInstance().getLogin().getUser());
		assertEquals("the session cookie came back", "bob", RedditClient.getInstance().getMe().getName());
	}

	@Test
	public void account() {
		assertNull(RedditClient.getInstance().getMe());
		RedditClient.getInstance().login("alice", "trollface42");
		assertEquals("alice", RedditClient.getInstance().getMe().getName());
	}

	@Test
	public void vote() {
		MemeComicsActivity activity = launch(null).get();
		View row = row(activity, 3);
		row.findViewById(R.id.upvote_button).performClick();
		// A vote while logged out opens the login dialog instead of being sent.
		assertNotNull("login first", dialog().findViewById(R.id.popup_username));
		dialog().dismiss();

		RedditClient.getInstance().login("alice", "trollface42");
		Post post = post(activity, 3);
		String name = post.body.name;
		row.findViewById(R.id.upvote_button).performClick();
		// Each wait checks both the vote the server recorded and the arrow drawable, the plain big
		// image for the chosen arrow and the _bw one for the other.
		waitFor("up vote", () -> Boolean.TRUE.equals(server.recordedVote("alice", name)) && arrow(row, R.id.upvote_button) == R.drawable.upvote_big);
		row.findViewById(R.id.downvote_button).performClick();
		waitFor("down vote", () -> Boolean.FALSE.equals(server.recordedVote("alice", name)) && arrow(row, R.id.downvote_button) == R.drawable.downvote_big);
		assertEquals(R.drawable.upvote_big_bw, arrow(row, R.id.upvote_button));
		row.findViewById(R.id.downvote_button).performClick();
		// Pressing the arrow already chosen withdraws the vote: likes becomes null and the server
		// keeps no vote.
		waitFor("the same arrow clears", () -> post.body.likes == null && arrow(row, R.id.downvote_button) == R.drawable.downvote_big_bw);
		assertNull(server.recordedVote("alice", name));
	}
}
