/*
 * Outer Reddit wrapper whose data field holds one listing page.
 */
package com.weldavan.memecomics.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapped Data instance.
 *
 */
public class RedditThing {
	@SerializedName("kind")
	public String kind;
	
	@SerializedName("data")
	public RedditListing data;
}
