/*
 * Checks MemoryCache's size limit and dumpToDisk. After 11 puts the eldest url is gone while the
 * next is kept. dumpToDisk writes a held bitmap as a PNG in the app's cache dir and returns its
 * path, or null for a url no longer held.
 */
package com.weldavan.memecomics.adapter;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoryCacheTest {

	@Test
	public void imageCache() {
		MemoryCache cache = MemoryCache.getInstance();
		cache.clear();
		for (int i = 0; i <= 10; i++)
			cache.put("url" + i, Bitmap.createBitmap(10 + i, 5, Bitmap.Config.ARGB_8888));
		assertNull("the eldest of 11 is dropped", cache.get("url0"));
		// Width 10 plus i identifies each entry, so url1 is 11 wide and url10 is 20 wide.
		assertEquals(11, cache.get("url1").getWidth());

		String path = cache.dumpToDisk("url10", RuntimeEnvironment.getApplication());
		assertEquals(RuntimeEnvironment.getApplication().getCacheDir() + "/image1.png", path);
		assertEquals(20, BitmapFactory.decodeFile(path).getWidth());
		assertNull(cache.dumpToDisk("url0", RuntimeEnvironment.getApplication()));
	}
}
