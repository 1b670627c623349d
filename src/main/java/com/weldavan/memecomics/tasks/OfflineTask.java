/*
 * Saves a number of image posts for offline reading. It pages through a listing with RedditClient
 * until enough posts are held, fetches each image, writes it as a PNG into an offline folder on
 * external storage, and serializes the kept posts to posts.dat in that folder. execute takes three
 * integers: the post count, a value passed to RedditClient.listingUrl, and a flag where 0 selects
 * HD. Each saved image is broadcast as progress, and the outcome is shown as a notification. The
 * static helpers build the same folder and file paths for code that reads the saved posts.
 */
package com.weldavan.memecomics.tasks;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.weldavan.memecomics.MemeComicsActivity;
import com.weldavan.memecomics.R;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.datatype.Post;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class OfflineTask extends AsyncTask<Integer, Integer, Boolean> {

	private Context mContext;
	/**
	 * Requested post count, set in doInBackground and sent with every progress broadcast.
	 */
	private int total;

	/**
	 * Action of the broadcast sent from onProgressUpdate, with PROGRESS and TOTAL extras.
	 */
	public static final String OFFLINE_BROADCAST = "com.weldavan.memecomics.OFFLINE_BROADCAST";
	/**
	 * Action set on the intent that the success notification opens.
	 */
	public static final String OFFLINE_INTENT = "com.weldavan.memecomics.OFFLINE_START";

	/**
	 * Text of the failure notification, set in doInBackground when free space runs out.
	 */
	private String message;

	public OfflineTask(Context context) {

		this.mContext = context;
	}

	protected Boolean doInBackground(Integer... params) {

		System.out.println("DOWNLOADING");
		boolean isHD;
		total = params[0];

		// A third parameter of 0 means HD; any other value means not HD.
		if (params[2] == 0) {
			isHD = true;
		} else {
			isHD = false;
		}

		ArrayList<Post> listing = new ArrayList<Post>();

		// Each call appends a batch from the page after the last post held, so the list can
		// overshoot. For example, total 30 with batches of 25 gives 50 posts. The extra posts are
		// trimmed after the download loop.
		do {

			// The first call passes null as the last post name; later calls pass the name of the
			// last post held, so each page follows the one before.
			ArrayList<Post> batch = RedditClient.getInstance().getLocalPosts(
					RedditClient.listingUrl(params[1], listing.isEmpty() ? null
							: listing.get(listing.size() - 1).body.name), mContext.getCacheDir(),
					isHD);
			// A page that fails or holds no image post ends the task.
			if (batch == null || batch.isEmpty()) {
				return false;
			}
			listing.addAll(batch);
		} while(listing.size() < total);

		String packageName = mContext.getPackageName();

		// Writing needs storage mounted read-write; otherwise the task fails before any image is
		// fetched.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {

			File externalPath = Environment.getExternalStorageDirectory();
			// This builds the same offline folder path that cacheFolder returns, so readers find
			// the files written here.
			File appFiles = new File(externalPath.getAbsolutePath()
					+ "/Android/data/" + packageName + "/files");

			File cache = new File(appFiles + "/offline");

			if (!cache.exists()) {
				cache.mkdirs();
			}

			HttpClient httpClient = new DefaultHttpClient();

			// A post that fails is dropped, and the next one takes its index.
			for (int i = 0; i < total && i < listing.size(); i++) {

				Post p = listing.get(i);

				HttpGet get = new HttpGet(p.body.imageUrl);

				try {

					HttpResponse res = httpClient.execute(get);

					byte[] image = EntityUtils.toByteArray(res.getEntity());

					Bitmap b = BitmapFactory
							.decodeByteArray(image, 0, image.length);

					res.getEntity().consumeContent();

					// A body that is no image decodes to null and is dropped.
					if (b == null) {
						listing.remove(i--);
						continue;
					}

					// Files are named by the post's current index, so after a drop the next post
					// reuses that number. For example, if post 2 fails, the post that was at 3 is
					// saved as 2.png.
					p.body.cacheFile = new File(cache + "/" + i + ".png");
					
					StatFs stat = new StatFs(cache.getAbsolutePath());
					
					long blockSize = stat.getBlockSize();
					
					
					// Free space is block size times free blocks, compared with the downloaded
					// byte count. For example, 4096-byte blocks with 10 free give 40960 bytes, so
					// a 50000-byte image ends the task.
					long availableSpace = (blockSize * stat.getAvailableBlocks());
					
					if(availableSpace <= image.length) {
						
						// Running out of space deletes every file in the offline folder, including
						// images saved earlier in this run.
						for(File f : cache.listFiles()) {
							f.delete();
						}
						
						message = mContext.getString(R.string.offline_notification_error_nospace);
						return false;
					}

					// An existing file with this name is replaced, so an image left from an
					// earlier run is not kept.
					if (p.body.cacheFile.exists() == false) {
						p.body.cacheFile.createNewFile();
					} else {
						p.body.cacheFile.delete();
						p.body.cacheFile.createNewFile();
					}

					FileOutputStream fos = new FileOutputStream(p.body.cacheFile);

					// PNG is lossless, so the quality value of 70 has no effect on the output.
					b.compress(Bitmap.CompressFormat.PNG, 70, fos);

					fos.close();

					// The status is checked after the image is written, so a non-OK response drops
					// the post, and the next post takes its index and file name.
					if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// Progress reports the index of the saved post, counting from 0.
						publishProgress(i);
					} else {
						listing.remove(i--);
					}

				} catch (ClientProtocolException e) {
					e.printStackTrace();
					listing.remove(i--);
				} catch (IOException e) {
					e.printStackTrace();
					listing.remove(i--);
				}
			}

			if (total < listing.size()) {

				// Removing from the end keeps the earlier indexes, and those indexes match the
				// image file names.
				for (int i = listing.size() - 1; i >= total; i--) {
					listing.remove(i);
				}
			}
			try {
				// Any earlier posts.dat is replaced. writeObject needs Post and its body to be
				// Serializable; otherwise it throws an IOException and the task returns false.
				File f = new File(OfflineTask.getOfflineArrayPath(mContext));

				if (f.exists()) {
					f.delete();
				}

				FileOutputStream fos = new FileOutputStream(f);

				ObjectOutputStream oos = new ObjectOutputStream(fos);

				oos.writeObject(listing);
				oos.flush();
				oos.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// Returns true even if single downloads failed; those posts are left out.
			return true;
		} else {
			System.out.println("ERROR ");
			return false;
		}
	}

	/**
	 * Runs on the UI thread. Success and failure use notification ids 1 and 2, so one kind does
	 * not replace the other.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);

		System.out.println("ENDED OFFLINE : " + result);

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(
				mContext);

		if (result == true) {

			nBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			nBuilder.setContentTitle(mContext.getResources().getString(
					R.string.app_name));
			nBuilder.setContentText(mContext.getResources().getString(
					R.string.offline_notification_message));
			nBuilder.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE);
			nBuilder.setAutoCancel(true);

			Intent intent = new Intent(mContext, MemeComicsActivity.class);

			// Only the success intent carries OFFLINE_INTENT; the failure intent just opens the
			// activity.
			intent.setAction(OFFLINE_INTENT);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

			// The stack puts the activity's declared parents beneath it, so back navigation from
			// the notification follows the app's hierarchy.
			stackBuilder.addParentStack(MemeComicsActivity.class);

			stackBuilder.addNextIntent(intent);

			PendingIntent resultPendingIntent = stackBuilder
					.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			nBuilder.setContentIntent(resultPendingIntent);

			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(1, nBuilder.build());
		} else {

			nBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
			nBuilder.setContentTitle(mContext.getResources().getString(
					R.string.app_name));
			nBuilder.setContentText(message);
			nBuilder.setDefaults(Notification.DEFAULT_SOUND
					| Notification.DEFAULT_VIBRATE);
			nBuilder.setAutoCancel(true);

			Intent intent = new Intent(mContext, MemeComicsActivity.class);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(mContext);

			stackBuilder.addParentStack(MemeComicsActivity.class);

			stackBuilder.addNextIntent(intent);

			PendingIntent resultPendingIntent = stackBuilder
					.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

			nBuilder.setContentIntent(resultPendingIntent);

			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.notify(2, nBuilder.build());
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		super.onProgressUpdate(values);

		// Runs on the UI thread once for each publishProgress call and tells receivers the saved
		// index and the requested total.
		Intent i = new Intent(OFFLINE_BROADCAST);
		i.putExtra("PROGRESS", values[0]);
		i.putExtra("TOTAL", total);
		mContext.sendBroadcast(i);

		System.out.println("Downloaded: " + values[0]);
	}

	/**
	 * Returns the offline folder path when external storage is mounted, even read-only, so saved
	 * posts can still be read. Returns null otherwise. The folder is not created here.
	 */
	public static String cacheFolder(Context context) {

		String cacheFolder = null;

		String packageName = context.getPackageName();

		String state = Environment.getExternalStorageState();

		if (state.equals(Environment.MEDIA_MOUNTED)
				|| state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {

			File externalPath = Environment.getExternalStorageDirectory();

			File appFiles = new File(externalPath.getAbsolutePath()
					+ "/Android/data/" + packageName + "/files");

			File cacheDir = new File(appFiles + "/offline");

			cacheFolder = cacheDir.getAbsolutePath();
		}

		return cacheFolder;
	}

	/**
	 * Returns posts.dat inside the offline folder, or null when cacheFolder finds no mounted
	 * storage.
	 */
	public static String getOfflineArrayPath(Context context) {

		if (OfflineTask.cacheFolder(context) != null) {

			return OfflineTask.cacheFolder(context) + "/posts.dat";
		} else
			return null;
	}

}
