/*
 * Holds the JSON reply to a Reddit login, with the cookie and modhash under json.data and any
 * errors under json.errors, next to the user name and password given by the caller.
 */
package com.weldavan.memecomics.datatype;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Wrapper for Reddit's Login response.
 * 
 */
public class RedditLogin implements Serializable {
	private static final long serialVersionUID = -8810851397189751733L;
	
	private class Data implements Serializable {
		private static final long serialVersionUID = 282369092880968626L;
		
		@SerializedName("cookie")
		public String cookie;
		
		@SerializedName("modhash")
		public String modhash;
	}

	private class Json implements Serializable {
		private static final long serialVersionUID = -4120389147456733443L;
		
		@SerializedName("data")
		public Data data;
		
		@SerializedName("errors")
		public String[][] errors;
	}

	@SerializedName("json")
	private Json json;
	
	private String user;
	private String password;
	
	/**
	 * Sets only the credentials; json stays null until Gson fills it, so the cookie, modhash and
	 * error accessors and isLoginValid need a parsed reply.
	 */
	public RedditLogin(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getCookie() {
		return json.data.cookie;
	}

	public void setCookie(String cookie) {
		json.data.cookie = cookie;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getModhash() {
		return json.data.modhash;
	}

	public void setModhash(String modhash) {
		json.data.modhash = modhash;
	}
	
	public String[][] getErrors() {
		return json.errors;
	}
	
	/**
	 * True when the reply held a data object, which is where the cookie and modhash are read from.
	 */
	public boolean isLoginValid() {
		return json.data != null;
	}
}
