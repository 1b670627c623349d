/*
 * One page of a Reddit listing: its posts, plus the after and before names used for paging.
 */
package com.weldavan.memecomics.datatype;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Wrapped Data instance for Reddit Listing endpoint.
 *
 */
public class RedditListing {
	@SerializedName("modhash")
	public String hash;
	
	@SerializedName("after")
	public String after;
	
	@SerializedName("before")
	public String before;
	
	@SerializedName("children")
	public List<Post> posts;
}
