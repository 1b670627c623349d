/*
 * Robolectric tests of the image viewer: opening it from the first list row, saving the downloaded
 * image to external storage and sharing it. viewFirstPost launches the list, takes the intent its
 * row click starts and builds ViewerActivity from it, then waits for the zoom view's drawable. The
 * downloaded file's path is read back from Repository under TODELETE_KEY.
 */
package com.weldavan.memecomics;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ViewerTest extends AppTest {

	/** Taps the first row and opens the viewer it asks for, with the image downloaded. */
	private static ViewerActivity viewFirstPost() {
		MemeComicsActivity list = launch(null).get();
		list(list).performItemClick(row(list, 0), 0, 0);
		Intent intent = nextStarted(list);
		assertEquals(ViewerActivity.class.getName(), intent.getComponent().getClassName());
		ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
		waitFor("image", () -> ((ImageView) viewer.findViewById(R.id.zoomview)).getDrawable() != null);
		return viewer;
	}

	private static File downloaded() {
		return new File((String) Repository.getInstance().get(Repository.TODELETE_KEY));
	}

	@Test
	public void view() {
		ViewerActivity viewer = viewFirstPost();
		assertEquals("Rage 21: Phone at one percent", viewer.getSupportActionBar().getTitle());
		BitmapDrawable image = (BitmapDrawable) ((ImageView) viewer.findViewById(R.id.zoomview)).getDrawable();
		assertEquals("full size", 480, image.getBitmap().getWidth());
		// The file sits in external storage and is named after the post title, with spaces turned
		// into underscores.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Rage_21:_Phone_at_one_percent.png"), downloaded());
		assertTrue(downloaded().length() > 0);

		// a reply that is no image leaves the view empty
		Intent other = new Intent(viewer.getIntent());
		Post post = (Post) other.getSerializableExtra("POST");
		// Points the image at the first of RedditClient.initUrls, whose reply is no image; AppTest
		// makes such bytes decode to null.
		post.body.imageUrl = RedditClient.initUrls[0];
		ViewerActivity empty = Robolectric.buildActivity(ViewerActivity.class, other.putExtra("POST", post)).setup().get();
		// The viewer's progress dialog closing marks the end of the download.
		waitFor("download ends", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(((ImageView) empty.findViewById(R.id.zoomview)).getDrawable());
	}

	@Test
	public void saveImage() throws Exception {
		ViewerActivity viewer = viewFirstPost();
		select(viewer, menu(viewer), viewer.getString(R.string.menu_save));
		File media = new File(Environment.getExternalStorageDirectory() + "/media/Pictures");
		// The saved copy takes a prefix before the title-based name and must match the downloaded
		// file byte for byte.
		File saved = new File(media, "rage_comic_Rage_21:_Phone_at_one_percent.png");
		assertArrayEquals(Files.readAllBytes(downloaded().toPath()), Files.readAllBytes(saved.toPath()));
		assertEquals(viewer.getString(R.string.toast_sd_save) + media, ShadowToast.getTextOfLatestToast());

		// With storage removed, saving shows the error toast instead of writing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(viewer, menu(viewer), viewer.getString(R.string.menu_save));
		assertEquals(viewer.getString(R.string.toast_sd_error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareImage() {
		ViewerActivity viewer = viewFirstPost();
		select(viewer, menu(viewer), viewer.getString(R.string.share_title));
		Intent chooser = nextStarted(viewer);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/png", share.getType());
		// The downloaded file itself is shared as a file uri with a PNG type.
		assertEquals(Uri.fromFile(downloaded()), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
