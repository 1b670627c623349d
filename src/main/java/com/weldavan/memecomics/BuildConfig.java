package com.weldavan.memecomics;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
