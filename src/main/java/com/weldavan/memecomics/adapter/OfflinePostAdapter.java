/*
 * Shows posts saved for offline reading, reusing the row layout, inflater and image loader of
 * PostAdapter. The constructor deserializes the whole saved post list from the file whose path
 * OfflineTask provides, and every later call reads that in-memory list instead of the shared
 * repository. Rows hide the vote and share buttons and load each image from the post's local cache
 * file rather than from a URL.
 */
package com.weldavan.memecomics.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldavan.memecomics.R;
import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.tasks.OfflineTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class OfflinePostAdapter extends PostAdapter {

    /**
     * Stays null when the saved file is missing or cannot be read; getCount then reports zero, so
     * the list shows no rows.
     */
    private ArrayList<Post> listing;

    @SuppressWarnings("unchecked")
    public OfflinePostAdapter(Activity context, ImageLoader loader) {
        super(context, loader);

        File posts = new File(OfflineTask.getOfflineArrayPath(context));
        // Each caught failure only prints a stack trace; the constructor still returns normally
        // with listing left unset.
        try {
            ObjectInputStream ois = new ObjectInputStream(new FileInputStream(posts));
            this.listing = (ArrayList<Post>) ois.readObject();
            ois.close();
        } catch (StreamCorruptedException sce) {
            sce.printStackTrace();
        } catch (FileNotFoundException fnf) {
            fnf.printStackTrace();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (ClassNotFoundException ce) {
            ce.printStackTrace();
        }
    }

    @Override
    public int getCount() {
        return listing == null ? 0 : listing.size();
    }

    @Override
    public Post getItem(int position) {
        // Has no null check and relies on getCount returning zero when listing is null, so the
        // list never asks for an item in that case.
        return listing.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The inherited getItemViewType returns TYPE_POST for every position, so only that case
        // builds and binds a row.
        int imageType = getItemViewType(position);
        ViewHolder holder = null;

        if (convertView == null) {
            holder = new ViewHolder();
            switch (imageType) {
                case TYPE_POST:
                    convertView = mInflater.inflate(R.layout.main_list_item, null);
                    holder.title = (TextView) convertView.findViewById(R.id.news_list_title);
                    holder.image = (ImageView) convertView.findViewById(R.id.news_list_image);
                    holder.up = (TextView) convertView.findViewById(R.id.news_list_up_votes);
                    holder.down = (TextView) convertView.findViewById(R.id.news_list_down_votes);

                    holder.upBtn = (ImageView) convertView.findViewById(R.id.upvote_button);
                    // The vote and share buttons are hidden in offline rows, and this adapter's
                    // bind step below never attaches vote or share handlers.
                    holder.upBtn.setVisibility(View.GONE);
                    holder.downBtn = (ImageView) convertView.findViewById(R.id.downvote_button);
                    holder.downBtn.setVisibility(View.GONE);
                    holder.shareBtn =  (ImageView) convertView.findViewById(R.id.share_list_button);
                    holder.shareBtn.setVisibility(View.GONE);

                    holder.shareBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            System.out.println("SHARE " );

                        }
                    });
                    break;
            }
            convertView.setTag(holder);
        } else {
            // A recycled row already carries its holder as its tag, so the findViewById lookups
            // run once per inflated row.
            holder = (ViewHolder) convertView.getTag();
        }
        Post post = listing.get(position);
        switch (imageType) {
            case TYPE_POST:
                holder.title.setText(post.body.title);

                // Passes the absolute path of the post's cached file, with the post, to the same
                // DisplayImage call the online adapter feeds with a URL.
                loader.DisplayImage(post.body.cacheFile.getAbsolutePath(), holder.image, post);
                holder.up.setText(Integer.toString(post.body.upVotes));
                holder.down.setText(Integer.toString(post.body.downVotes));
                break;
        }
        return convertView;
    }
}
