/*
 * Tests of RedditClient against the test server: how listing urls become thumbnail and image urls,
 * paging after a given post, and what login returns. page clears the shared post list, loads one
 * listing into it and returns a copy, so each call sees only its own page.
 */
package com.weldavan.memecomics.common;

import static org.junit.Assert.*;

import com.weldavan.memecomics.AppTest;
import com.weldavan.memecomics.datatype.Post;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RedditClientTest extends AppTest {

	private static final File CACHE = RuntimeEnvironment.getApplication().getCacheDir();

	private static List<Post> page(int index, boolean isHD) {
		Repository.getInstance().getPosts().clear();
		RedditClient.getInstance().getPosts(index, CACHE, isHD);
		return new ArrayList<Post>(Repository.getInstance().getPosts());
	}

	@Test
	public void urlForms() {
		Set<String> forms = new HashSet<String>();
		List<Post> posts = page(0, false);
		assertEquals("5 of 25 dropped: self posts, other hosts, short urls", 20, posts.size());
		for (Post p : posts) {
			// The id is the first path segment of letters and digits; the scheme and host up to
			// the third slash mark which form the url has.
			String url = p.body.url, id = url.replaceAll("^http://[^/]+/([A-Za-z0-9]+).*$", "$1");
			forms.add(url.substring(0, url.indexOf('/', 7)));
			if (url.startsWith("http://imgur.com/")) {
				assertEquals("http://i.imgur.com/" + id + "l.png", p.body.smallUrl);
				assertEquals("http://i.imgur.com/" + id + ".png", p.body.imageUrl);
			} else if (url.startsWith("http://i.imgur.com/")) {
				assertEquals("http://i.imgur.com/" + id + "l.png", p.body.smallUrl);
				assertEquals(url, p.body.imageUrl);
			} else {
				assertEquals("http://i.qkme.me/" + id + ".jpg", p.body.imageUrl);
				assertEquals(p.body.imageUrl, p.body.smallUrl);
			}
		}
		// Four distinct hosts show that every branch above was reached.
		assertEquals("every form on the page", 4, forms.size());

		for (Post p : page(0, true))
			assertEquals("HD thumbnails are the full images", p.body.imageUrl, p.body.smallUrl);
	}

	@Test
	public void pagedUrls() {
		for (int index : new int[] { 0, 1 }) {
			List<Post> first = page(index, false);
			Repository.getInstance().getPosts().clear();
			// Loads the page after the first page's last post; the second page must share no name
			// with the first.
			assertNotNull(RedditClient.getInstance().getPosts(index, CACHE, 1, first.get(first.size() - 1).body.name, "test", false));
			List<Post> second = Repository.getInstance().getPosts();
			assertFalse("index " + index, second.isEmpty());
			for (Post p : second)
				for (Post q : first)
					assertNotEquals(q.body.name, p.body.name);
		}
	}

	@Test
	public void loginOutcomes() {
		RedditClient client = RedditClient.getInstance();
		// login returns -1 for a wrong password but 0 both for success and for an unknown user, so
		// the test also checks isLoggedIn.
		assertEquals(-1, client.login("alice", "wrong"));
		assertFalse(client.isLoggedIn());
		assertEquals(0, client.login("nobody", "trollface42"));
		assertFalse("unknown user", client.isLoggedIn());
		assertEquals(0, client.login("alice", "trollface42"));
		assertTrue(client.isLoggedIn());
		assertNotNull(client.getLogin().getModhash());
	}
}
