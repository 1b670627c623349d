/*
 * Logs in on a background thread through the shared RedditClient and shows a progress dialog until
 * the result arrives. execute needs the user name and password as its first two strings. On
 * success the host activity, which must be a MemeComicsActivity, reloads its posts and the passed
 * menu item becomes a logout option. On failure a toast reports bad credentials.
 */
package com.weldavan.memecomics.tasks;

import android.app.Activity;
import android.os.AsyncTask;

import com.actionbarsherlock.view.MenuItem;
import com.weldavan.memecomics.MemeComicsActivity;
import com.weldavan.memecomics.R;
import com.weldavan.memecomics.common.RedditClient;

import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.Toast;

public class LoginTask extends AsyncTask<String, Void, Boolean> {

	private Activity mContext;
	private ProgressDialog dialog;

	private MenuItem item;

	public LoginTask(Activity context, MenuItem item) {

		this.mContext = context;
		this.item = item;
	}

	@Override
	protected void onPreExecute() {

		super.onPreExecute();
		dialog = ProgressDialog.show(mContext, "Logging in",
				"Please wait a moment");
	}

	@Override
	protected Boolean doInBackground(String... params) {

		String user = params[0];
		String pass = params[1];

		RedditClient client = RedditClient.getInstance();
		client.login(user, pass);

		// The result is the client's login state after the call, not a value returned by login.
		return client.isLoggedIn();
	}

	@Override
	protected void onPostExecute(Boolean result) {

		super.onPostExecute(result);

		if (result == true) {
			dialog.dismiss();
			MemeComicsActivity memesActivity = (MemeComicsActivity) mContext;
			memesActivity.reloadPosts();
			item.setTitle(R.string.options_logout);
		} else {
			dialog.dismiss();
			Toast.makeText(mContext, "Username and/or password is incorrect",
					2).show();
		}
	}

}
