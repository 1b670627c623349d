/*
 * Models Reddit's account response as Gson reads it: a kind string and a nested data object that
 * holds the account fields. The constructor builds that nested object itself, and every getter and
 * setter other than those for kind and data reads or writes through it.
 */
package com.weldavan.memecomics.datatype;

import com.google.gson.annotations.SerializedName;

/**
 * Wrapper for Reddit's account endpoint.
 * 
 */
public class RedditUser {
	/**
	 * A non-static inner class, so each instance holds a reference to its RedditUser; its field
	 * names map to JSON keys through SerializedName.
	 */
	private class Data {
		@SerializedName("created_utc")
		public long createdDate;
		
		@SerializedName("has_mail")
		public boolean hasMail;
		
		@SerializedName("name")
		public String name;
		
		@SerializedName("modhash")
		public String modHash;
		
		@SerializedName("link_karma")
		public int linkKarma;
		
		@SerializedName("comment_karma")
		public int commentKarma;
		
		@SerializedName("is_gold")
		public boolean isGold;
		
		@SerializedName("is_mod")
		public boolean isModerator;
		
		@SerializedName("id")
		public String id;
	}

	@SerializedName("kind")
	private String kind;
	
	@SerializedName("data")
	private Data data;

	/**
	 * Fills a fresh Data from the arguments, so the delegating accessors work right after
	 * construction.
	 */
	public RedditUser(String kind, boolean hasMail, String name, long createdDate, String modHash, int linkKarma, int commentKarma, boolean isGold, boolean isModerator, String id) {
		super();
		this.kind = kind;
		this.data = new Data();
		this.data.hasMail = hasMail;
		this.data.name = name;
		this.data.createdDate = createdDate;
		this.data.modHash = modHash;
		this.data.linkKarma = linkKarma;
		this.data.commentKarma = commentKarma;
		this.data.isGold = isGold;
		this.data.isModerator = isModerator;
		this.data.id = id;
	}

	public String getKind() {
		return kind;
	}

	public void setKind(String kind) {
		this.kind = kind;
	}

	public Data getData() {
		return data;
	}

	/**
	 * Replaces the whole nested object; the delegating getters and setters then act on the new
	 * one, and throw NullPointerException if it is null.
	 */
	public void setData(Data data) {
		this.data = data;
	}

	public boolean isHasMail() {
		return data.hasMail;
	}

	public void setHasMail(boolean hasMail) {
		this.data.hasMail = hasMail;
	}

	public String getName() {
		return data.name;
	}

	public void setName(String name) {
		this.data.name = name;
	}

	public long getCreatedDate() {
		return data.createdDate;
	}

	public void setCreatedDate(long createdDate) {
		this.data.createdDate = createdDate;
	}

	public String getModHash() {
		return data.modHash;
	}

	public void setModHash(String modHash) {
		this.data.modHash = modHash;
	}

	public int getLinkKarma() {
		return data.linkKarma;
	}

	public void setLinkKarma(int linkKarma) {
		this.data.linkKarma = linkKarma;
	}

	public int getCommentKarma() {
		return data.commentKarma;
	}

	public void setCommentKarma(int commentKarma) {
		this.data.commentKarma = commentKarma;
	}

	public boolean isGold() {
		return data.isGold;
	}

	public void setGold(boolean isGold) {
		this.data.isGold = isGold;
	}

	public boolean isModerator() {
		return data.isModerator;
	}

	public void setModerator(boolean isModerator) {
		this.data.isModerator = isModerator;
	}

	public String getId() {
		return data.id;
	}

	public void setId(String id) {
		this.data.id = id;
	}
}
