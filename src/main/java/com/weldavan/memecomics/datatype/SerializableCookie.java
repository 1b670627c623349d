/*
 * Copies a cookie's name, value and domain into plain fields when constructed, so they can be
 * written with Java serialization; other cookie fields, such as path or expiry, are not kept.
 */
package com.weldavan.memecomics.datatype;

import org.apache.http.cookie.Cookie;

import java.io.Serializable;

/**
 * The parts of an HTTP client cookie that RedditClient backs up: name, value and domain.
 */
public class SerializableCookie implements Serializable {
	private static final long serialVersionUID = 6371349170395367142L;

	private String name;
	private String value;
	private String domain;

	public SerializableCookie(Cookie cookie) {
		this.name = cookie.getName();
		this.value = cookie.getValue();
		this.domain = cookie.getDomain();
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String getDomain() {
		return domain;
	}
}
