/*
 * Puts thumbnails into list row image views. DisplayImage records which url each view now wants
 * and serves a MemoryCache hit at once. Otherwise it clears the view and queues the url on a pool
 * of three worker threads, where load fetches or decodes the bitmap. The result is posted back to
 * the UI thread, where it is cached and shown only if the view still wants that url.
 */
package com.weldavan.memecomics.adapter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.weldavan.memecomics.datatype.Post;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Shows list thumbnails: from MemoryCache when held, otherwise loaded off the UI thread from an
 * http url or a local file path, then cached.
 */
public class ImageLoader {

	/**
	 * Used only to post finished loads back to the UI thread.
	 */
	private Activity activity;

	/** the url each view waits for; list rows are recycled, so a late image may be stale */
	private Map<ImageView, String> views = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * At most three loads run at once; further urls wait in the pool's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(3);

	public ImageLoader(Activity activity) {
		this.activity = activity;
	}

	public void DisplayImage(final String url, final ImageView view, Post post) {
		// Recorded before the cache check, so a load still running for this view's previous url
		// later finds a different url here and leaves the view alone.
		views.put(view, url);
		Bitmap bitmap = MemoryCache.getInstance().get(url);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		// Clears the picture a recycled row still shows while the new one loads.
		view.setImageDrawable(null);
		executor.execute(new Runnable() {
			public void run() {
				final Bitmap loaded = load(url);
				if (loaded == null)
					return;
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// MemoryCache is not synchronized, so it is only touched on the UI thread
						MemoryCache.getInstance().put(url, loaded);
						if (url.equals(views.get(view)))
							view.setImageBitmap(loaded);
					}
				});
			}
		});
	}

	/**
	 * Returns null on a non-200 status, an IOException, or bytes BitmapFactory cannot decode;
	 * DisplayImage then leaves the view empty and caches nothing.
	 */
	private Bitmap load(String url) {
		if (!url.startsWith("http"))
			return BitmapFactory.decodeFile(url);
		try {
			HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
			byte[] bytes = EntityUtils.toByteArray(response.getEntity());
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK)
				return null;
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
