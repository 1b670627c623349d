/*
 * One Reddit post read by Gson: a kind plus its data body, Serializable so lists of posts can go
 * through object streams.
 */
package com.weldavan.memecomics.datatype;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Representation of a Reddit post.
 *
 * @see PostBody
 *
 */
public class Post implements Serializable {
	private static final long serialVersionUID = 2894626774965049197L;
	public int height = 0;
	
	@SerializedName("kind")
	public String kind;
	
	@SerializedName("data")
	public PostBody body;
}
