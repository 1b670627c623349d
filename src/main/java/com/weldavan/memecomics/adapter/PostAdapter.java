/*
 * Binds the shared post list of the Repository singleton to list rows, building each row once and
 * keeping its child views in a ViewHolder tag so recycled rows skip the lookups. Count, items and
 * row contents are read from the repository on each call, so the adapter reflects whatever list
 * the repository holds at that moment. Each bound row gets its image requested through the
 * ImageLoader and vote buttons colored by the post's current vote. It also gets click handlers
 * that start a VoteTask or show the login popup, plus a share action that opens a chooser.
 */
package com.weldavan.memecomics.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.weldavan.memecomics.MemeComicsActivity;
import com.weldavan.memecomics.R;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.tasks.VoteTask;

public class PostAdapter extends BaseAdapter implements ListAdapter {


    /**
     * View type ids; any id returned by getItemViewType must stay below getViewTypeCount, which is
     * 3.
     */
    public static final int TYPE_SEPARATOR = 0;
    public static final int TYPE_POST = 1;
    public static final int TYPE_AD = 2;
    protected LayoutInflater mInflater;
    protected ImageLoader loader;
    /**
     * Kept as MemeComicsActivity so showLoginPopup can be called; the constructor cast throws
     * ClassCastException if any other Activity is passed in.
     */
    protected MemeComicsActivity context;

    public PostAdapter(Activity context, ImageLoader loader) {
        this.mInflater = LayoutInflater.from(context);
        this.loader = loader;
        this.context = (MemeComicsActivity) context;
    }

    public Context getContext() {
        return this.context;
    }


    @Override
    public int getCount() {
        return Repository.getInstance().getPosts().size();
    }

    @Override
    public Post getItem(int position) {
        return Repository.getInstance().getPosts().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so an id follows the slot, not the post, when the
        // repository list changes.
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    @Override
    public int getViewTypeCount() {
        // Separator, post and ad
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        // Every item is shown as a post
        return TYPE_POST;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        int imageType = getItemViewType(position);
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            switch (imageType) {
                case TYPE_SEPARATOR:
                    break;
                case TYPE_POST:
                    convertView = mInflater.inflate(R.layout.main_list_item, null);
                    holder.title = (TextView) convertView.findViewById(R.id.news_list_title);
                    holder.image = (ImageView) convertView.findViewById(R.id.news_list_image);
                    holder.up = (TextView) convertView.findViewById(R.id.news_list_up_votes);
                    holder.down = (TextView) convertView.findViewById(R.id.news_list_down_votes);

                    holder.upBtn = (ImageView) convertView.findViewById(R.id.upvote_button);
                    holder.downBtn = (ImageView) convertView.findViewById(R.id.downvote_button);
                    holder.shareBtn =  (ImageView) convertView.findViewById(R.id.share_list_button);

                    // A placeholder listener; the bind step below replaces it on this button every
                    // time getView runs.
                    holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("SHARE ");
                        }
                    });

                    break;


            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        Post post = Repository.getInstance().getPosts().get(position);
        switch (imageType) {
            case TYPE_SEPARATOR:
                break;
            case TYPE_POST:
                holder.title.setText(post.body.title);
                // Uses the post's small image URL, and hands the post itself to the loader as
                // well.
                loader.DisplayImage(post.body.smallUrl, holder.image, post);
                holder.up.setText(Integer.toString(post.body.upVotes));
                holder.down.setText(Integer.toString(post.body.downVotes));

                // likes has three states: true colors the up arrow and grays the down one, false
                // does the reverse, null grays both. For example, after an upvote likes is true,
                // so upvote_big and downvote_big_bw are set.
                if(post.body.likes != null) {
                    if (post.body.likes) {
                        holder.upBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.upvote_big));
                        holder.downBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.downvote_big_bw));
                    } else {
                        holder.upBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.upvote_big_bw));
                        holder.downBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.downvote_big));
                    }
                } else {
                    holder.upBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.upvote_big_bw));
                    holder.downBtn.setImageDrawable(context.getResources().getDrawable(R.drawable.downvote_big_bw));
                }


                // The anonymous listeners can only capture a final local, and holder itself is
                // reassigned above, so this copy is what they use.
                final ViewHolder holderRef = holder;

                // Listeners are set on every bind, not only at inflation, because a recycled row
                // must act for its new position; the captured position is looked up in the
                // repository again when the click happens.
                holder.upBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("UPVOTE " + Repository.getInstance().getPosts().get(position).body.name);
                        if (RedditClient.getInstance().isLoggedIn() == true) {
                            // The direction is 1 for up and -1 for down; the task receives both
                            // buttons and the activity, then the post's name and body when
                            // executed.
                            VoteTask task = new VoteTask(holderRef.upBtn, holderRef.downBtn, context);
                            task.execute(Repository.getInstance().getPosts().get(position).body.name, 1, Repository.getInstance().getPosts().get(position).body);
                        } else {
                            // Without a login no vote task starts; the activity shows its login
                            // popup instead.
                            context.showLoginPopup();
                        }
                    }
                });


                holder.downBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        System.out.println("DOWNVOTE " + Repository.getInstance().getPosts().get(position).body.name);
                        if(RedditClient.getInstance().isLoggedIn() == true) {
                            VoteTask task = new VoteTask(holderRef.upBtn, holderRef.downBtn, context);
                            task.execute(Repository.getInstance().getPosts().get(position).body.name, -1, Repository.getInstance().getPosts().get(position).body);
                        } else {
                            context.showLoginPopup();
                        }
                    }
                });


                holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        // Marks the share target's activity to be cleared from this task when the
                        // task is reset.
                        shareIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, Repository.getInstance().getPosts().get(position).body.title);
                        shareIntent.putExtra(Intent.EXTRA_TITLE, Repository.getInstance().getPosts().get(position).body.title);
                        // The text is the title, a dash, the post URL, two line separators and a
                        // fixed signature line.
                        shareIntent.putExtra(Intent.EXTRA_TEXT,
                                Repository.getInstance().getPosts().get(position).body.title
                                        + " - " + Repository.getInstance().getPosts().get(position).body.url
                                        + System.getProperty("line.separator")
                                        + System.getProperty("line.separator")
                                        + " Sent with Meme Comics (http://goo.gl/TjPir)");
                        // A chooser lets the user pick the receiving app each time, titled from
                        // the share_title string resource.
                        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.share_title)));
                    }
                });

        break;
    }

        return convertView;
    }

    /**
     * Holds one row's child views and is attached as that row's tag, so a recycled row is rebound
     * without findViewById.
     */
    static class ViewHolder {

        TextView title;
        ImageView image;

        TextView up;
        TextView down;
        ImageView upBtn;
        ImageView downBtn;
        ImageView shareBtn;
    }
}
