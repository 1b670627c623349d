/*
 * Holds one post's fields under their Reddit JSON keys, plus smallUrl, imageUrl and cacheFile,
 * which have no SerializedName key; it is Serializable so it travels with its Post.
 */
package com.weldavan.memecomics.datatype;

import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.io.Serializable;

/**
 * Wrapped instance of Post, carries real information about the post.
 *
 * @see Post
 *
 */
public class PostBody implements Serializable {
	private static final long serialVersionUID = -1053704184287220228L;
	
	@SerializedName("domain")
	public String domain;
	
	@SerializedName("author")
	public String author;
	
	@SerializedName("subreddit")
	public String subreddit;
	
	@SerializedName("subreddit_id")
	public String redditId;
	
	@SerializedName("title")
	public String title;
	
	@SerializedName("thumbnail")
	public String thumbnail;
	
	@SerializedName("url")
	public String url;
	
	public String smallUrl;
	
	public String imageUrl;
	/**
	 * Set by OfflineDownloadService to the PNG file it saved for this post.
	 */
	public File cacheFile;
	
	/**
	 * Listing cursor: OfflineDownloadService passes the last held post's name to fetch the
	 * following page.
	 */
	@SerializedName("name")
	public String name;
	
	@SerializedName("created_utc")
	public Long timestamp;
	
	@SerializedName("num_comments")
	public Integer commentsCounter;
	
	@SerializedName("ups")
	public Integer upVotes;
	
	/**
	 * A Boolean, so it can also be null.
	 */
	@SerializedName("likes")
	public Boolean likes;
	
	@SerializedName("downs")
	public Integer downVotes;
	
	@SerializedName("selftext")
	public String plainBody;
	
	@SerializedName("selftext_html")
	public String htmlBody;
	
	@SerializedName("saved")
	public boolean saved;
}
