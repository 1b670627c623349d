/*
 * Sends a vote for a post through the shared RedditClient on a background thread, then updates the
 * up and down arrow images to match. execute takes the post name, a direction (1 up, -1 down) and
 * the PostBody whose likes field holds the current vote as true, false or null. doInBackground
 * saves the old vote in oldLike, turns a repeat vote into 0, and updates likes. onPostExecute
 * reads oldLike and voteDir to pick the images.
 */
package com.weldavan.memecomics.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.weldavan.memecomics.R;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.datatype.PostBody;

public class VoteTask extends AsyncTask<Object, Void, Void> {

	private Context mContext;
	private ImageView upView, downView;
	/**
	 * Vote state before this task ran; onPostExecute needs it to know which arrow to reset.
	 */
	private Boolean oldLike;

	private int voteDir;

	public VoteTask(ImageView upView, ImageView downView, Context mContext) {

		this.upView = upView;
		this.downView = downView;
		this.mContext = mContext;
	}

	@Override
	protected Void doInBackground(Object... params) {

		String postName = (String) params[0];
		voteDir = (Integer) params[1];
		PostBody post = (PostBody) params[2];
		oldLike = post.likes;

		// A vote is sent as asked unless it repeats the current one. For example, likes false with
		// direction 1 sends 1.
		if (post.likes == null) {

			RedditClient.getInstance().vote(postName, voteDir);
		} else if (post.likes == true && voteDir != 1) {

			RedditClient.getInstance().vote(postName, voteDir);
		} else if (post.likes == false && voteDir != -1) {
			RedditClient.getInstance().vote(postName, voteDir);
		} else if (post.likes == true && voteDir == 1 ||
				post.likes == false && voteDir == -1) {

			// Voting the same way again removes the vote
			voteDir = 0;
			RedditClient.getInstance().vote(postName, voteDir);
		}

		// For example, likes true with direction 1 became 0 above, so likes is set to null.
		switch (voteDir) {
		case 1:
			post.likes = true;
			break;
		case -1:
			post.likes = false;
			break;
		case 0:
			post.likes = null;
			break;
		default:
			break;
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {

		super.onPostExecute(result);

		// Case 1 never follows an old up vote, since a repeat became 0. Case 0 resets both arrows
		// to their _bw images.
		switch (voteDir) {

		case 1:
			if (oldLike == null) { // PERCORSO 1

				upView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.upvote_big));
			} else if (oldLike == false) { // Chiudo DOWN e apro UP
											// PERCORSO2
				upView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.upvote_big));
				downView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.downvote_big_bw));
			}
			break;
		case 0:

			upView.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.upvote_big_bw));

			downView.setImageDrawable(mContext.getResources().getDrawable(
					R.drawable.downvote_big_bw));
			break;
		// Case -1 with an old down vote cannot occur for the same reason, so only the null and
		// true cases change images.
		case -1:
			if (oldLike == null) { // PERCORSO 3

				downView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.downvote_big));
			} else if (oldLike == true) { // Tolgo like e apro DOWN
											// PERCORSO4

				upView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.upvote_big_bw));
				downView.setImageDrawable(mContext.getResources().getDrawable(
						R.drawable.downvote_big));
			}
			break;
		}
	}

}
