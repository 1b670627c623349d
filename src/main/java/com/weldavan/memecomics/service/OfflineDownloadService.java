/*
 * Downloads a requested number of Reddit image posts for offline reading on the IntentService
 * worker thread. onHandleIntent gathers posts from RedditClient in batches, kept in a temporary
 * cache file, then downloads each post's image, saves it as a numbered PNG in the app's external
 * offline folder, and serializes the final list to posts.dat beside them. Progress goes out as
 * broadcasts, run settings go to shared preferences, and onDestroy shows a success or failure
 * notification from the result and message fields the handler set.
 */
package com.weldavan.memecomics.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.weldavan.memecomics.MemeComicsActivity;
import com.weldavan.memecomics.R;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.datatype.Post;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class OfflineDownloadService extends IntentService {
	//logical stuff
	private int total;
	/**
	 * Set to "abort" when no posts were requested, which makes onDestroy skip the prefs reset and
	 * notification; otherwise null or an error text that the failure notification shows.
	 */
	private String message;
	/**
	 * Starts true; each failure path sets it false, which picks the error notification in
	 * onDestroy.
	 */
	private boolean result = true;
	
	//shared preferences stuff
	public final static String PREFS_OFFLINE = "prefs_offline_running";
	/**
	 * Keys in the MemeComicsActivity.PREFS_FILE preferences, with PREFS_OFFLINE above; savePrefs
	 * writes all four and resetPrefs clears only the running flag.
	 */
	public final static String PREFS_TOTAL = "prefs_offline_total";
	public final static String PREFS_HD = "prefs_offline_hd";
	public final static String PREFS_CHOICE = "prefs_offline_choice";
	
	/**
	 * Action set on the activity intent of the success notification; the failure one carries no
	 * action.
	 */
	public final static String OFFLINE_INTENT = "com.weldavan.memecomics.OFFLINE_START";
	/**
	 * Action of the progress broadcast, whose extras are PROGRESS, the zero-based index just
	 * saved, and TOTAL.
	 */
	public final static String OFFLINE_BROADCAST = "com.weldavan.memecomics.OFFLINE_BROADCAST";
	
	/**
	 * Static, so isRunning() answers for the whole process; true from the start of onHandleIntent
	 * until onDestroy.
	 */
	private static boolean isRunning = false;
	
	public OfflineDownloadService() {
		super("OfflineDownloadService");
	}
	
	/**
	 * Called once the handler returns or stopSelf takes effect; it also deletes the temporary post
	 * cache, so the next run fetches its posts from scratch.
	 */
	@Override
	public void onDestroy() {
		OfflineDownloadService.isRunning = false;
		
		//display required notification
		if(this.message == null || (this.message != null && !message.equals("abort"))) {
			// Skipped on abort, so a zero-total request leaves the stored running flag and
			// settings untouched.
			resetPrefs();
			showNotification(this.result);
		}
		
		File postsCache = new File(getCacheDir() + "/tempOffline.cache");
		if(postsCache.exists()) {
			postsCache.delete();
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("OfflineService", "handle intent " + intent.getExtras().getInt("TOTAL") + ": " + intent);
		boolean isHD;
		
		isRunning = true;
		this.total = intent.getExtras().getInt("TOTAL");
		
		// Zero requested posts: stop at once and mark the run as aborted, so no notification is
		// shown.
		if(this.total == 0) {
			this.stopSelf();
			this.result = false;
			this.message = "abort";
			return;
		}
		
		//save important stuff
		isHD = intent.getExtras().getBoolean("IS_HD");
		// Stored before any work, so the settings and the running flag sit in preferences while
		// the download goes on.
		savePrefs(this.total, isHD, intent.getExtras().getInt("CHOICE"));
		
		ArrayList<Post> allOfflinePosts = null;
		
		//temporary offline cache
		File postsCache = new File(getCacheDir() + "/tempOffline.cache");
		
		//read posts
		if(postsCache.exists()) {
			// A readable cache is used as the post list as it stands, even with fewer than total
			// posts, and no pages are fetched; a read error leaves the list null so fetching
			// starts from the first page.
			try {
				ObjectInputStream fin = new ObjectInputStream(new FileInputStream(postsCache));
				allOfflinePosts = (ArrayList<Post>)fin.readObject();
				fin.close();
				
			} catch (StreamCorruptedException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		//fetch offline posts.
		if(allOfflinePosts == null) {
			allOfflinePosts = new ArrayList<Post>();
			// Appends one batch per call, each from the page after the last post held, and rewrites
			// the temporary cache after each batch, until at least total posts are held.
			do {
				// The cursor is null on the first call, while the list is empty.
				ArrayList<Post> batch = RedditClient.getInstance().getLocalPosts(RedditClient.listingUrl(intent.getExtras().getInt("CHOICE"),
						allOfflinePosts.isEmpty() ? null : allOfflinePosts.get(allOfflinePosts.size() - 1).body.name), getCacheDir(), isHD);
				// A page that fails or holds no image post ends the download.
				if(batch == null || batch.isEmpty()) {
					this.result = false;
					stopSelf();
					return;
				}
				//add all posts to our offline array.
				allOfflinePosts.addAll(batch);
				
				//create new post cache array
				ObjectOutputStream fout;
				// A failed write is only logged; fetching goes on with the list in memory.
				try {
					fout = new ObjectOutputStream(new FileOutputStream(postsCache));
					fout.writeObject(allOfflinePosts);
					fout.flush();
					fout.close();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} while(allOfflinePosts.size() < total);
		}
		
		String packageName = getPackageName();
		// Writing needs storage mounted read-write; read-only media goes to the else branch.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File externalPath = Environment.getExternalStorageDirectory();
			File appFiles = new File(externalPath.getAbsolutePath() +
		            "/Android/data/" + packageName + "/files");
		    File cache = new File(appFiles + "/offline");
		    
		    if (!cache.exists()) {
		        cache.mkdirs();
		    }
		    
		    //create http client for bitmap decode.
			HttpClient httpClient = new DefaultHttpClient();
		    					
			// Only the first total posts are downloaded; any extra ones are trimmed below. A post
			// that fails is dropped, and the next one takes its index.
			for(int i = 0; i < total && i < allOfflinePosts.size(); i++) {
				Post post = allOfflinePosts.get(i);
				
				HttpGet request = new HttpGet(post.body.imageUrl);
				HttpResponse response;
				try {
					response = httpClient.execute(request);
					
					byte[] bytes;
					Bitmap bitmap;
					try {
						bytes = EntityUtils.toByteArray(response.getEntity());					
						bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					} catch(OutOfMemoryError ofm) {
						// Decrementing i makes the loop's i++ revisit this index, which now holds
						// the next post; dropping index 3 of 12 moves the old index 4 to 3.
						allOfflinePosts.remove(i--);
						continue;
					}
					
					// a body that is no image decodes to null and is dropped the same way
					if(bitmap == null) {
						allOfflinePosts.remove(i--);
						continue;
					}
					
					
					// Frees the response entity before the client sends its next request.
					response.getEntity().consumeContent();
					
					// Files are named by list position after earlier drops, so a kept post at
					// index N of the saved list has its image in N.png.
					post.body.cacheFile = new File(cache + "/" + i + ".png");
					
					//don't let the apk run out of space..
					StatFs stat = new StatFs(cache.getAbsolutePath());
					// The block size is widened to long before multiplying, so 1,000,000 free
					// blocks of 4096 bytes give 4,096,000,000 instead of overflowing int.
					long bytesAvailable = stat.getAvailableBlocks()
							* (long)stat.getBlockSize();
					
					// Compares free space with the downloaded byte count, not the PNG size; on
					// shortage every file in the offline folder is deleted, this run's images
					// included, and the run stops.
					if(bytesAvailable <= bytes.length) {
						//running out of space.. Cancelling everything.
						File[] cacheFiles = cache.listFiles();
						for(File f : cacheFiles) {
							f.delete();
						}
						
						this.message = getString(R.string.offline_notification_error_nospace);
						
						this.result = false;
						stopSelf();
						return;
					}
					
					//remove previously created cache file
					if(!post.body.cacheFile.exists()) {
						post.body.cacheFile.createNewFile();
					} else {
						post.body.cacheFile.delete();
						post.body.cacheFile.createNewFile();
					}

					FileOutputStream fos = new FileOutputStream(post.body.cacheFile);
					// PNG is lossless, so the quality value of 70 is ignored.
					bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
					fos.close();
					
					//hide if fetch failed
					int statusCode = response.getStatusLine().getStatusCode();
					// The status is checked only after the image is saved; a dropped post's file
					// is overwritten by the next post saved at this index.
					if(statusCode != HttpStatus.SC_OK) {
						allOfflinePosts.remove(i--);
					} else {
						//update reference array
						publishProgress(i);						
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					allOfflinePosts.remove(i--);
				} catch (IOException e) {
					e.printStackTrace();
					allOfflinePosts.remove(i--);
				}			
			}
			
			//remove unnecessary data
			if(this.total < allOfflinePosts.size()) {
				for(int i = allOfflinePosts.size() - 1; i >= this.total; i--) {
					allOfflinePosts.remove(i);
				}
			}
			
			try {
				//write the array list to the caching file
				File f = new File(getOfflineArrayPath(this));
				
				if(f.exists()) {
					f.delete();
				}
				
				FileOutputStream fileOut = new FileOutputStream(f);
				ObjectOutputStream objOut = new ObjectOutputStream(fileOut);
				
				// The saved posts carry their cacheFile paths to the PNGs written above.
				objOut.writeObject(allOfflinePosts);
				objOut.flush();
				objOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				this.result = false;
			} catch (IOException e) {
				e.printStackTrace();
				this.result = false;
			}
			
		} else {
			// External storage is not mounted writable: nothing is downloaded and the failure
			// notification follows.
			System.out.println("ERROR ");
			this.result = false;
			stopSelf();
		}
	}

	/**
	 * commit writes synchronously on the worker thread, so the values are stored before
	 * downloading starts.
	 */
	protected void savePrefs(int total, boolean isHD, int choice) {
		SharedPreferences prefs = getSharedPreferences(MemeComicsActivity.PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean(PREFS_OFFLINE, true);
		prefEditor.putInt(PREFS_TOTAL, total);
		prefEditor.putBoolean(PREFS_HD, isHD);
		prefEditor.putInt(PREFS_CHOICE, choice);

		prefEditor.commit();
	}
	
	protected void resetPrefs() {
		SharedPreferences prefs = getSharedPreferences(MemeComicsActivity.PREFS_FILE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = prefs.edit();
		
		prefEditor.putBoolean(PREFS_OFFLINE, false);
		prefEditor.commit();
	}
	
	/**
	 * Success and failure use notification ids 1 and 2, so one does not replace the other.
	 */
	protected void showNotification(boolean result) {
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this);
		
		//whether build was successful or not..
		if(result) {			
			nBuilder.setSmallIcon(android.R.drawable.stat_sys_download_done);
			nBuilder.setContentTitle(this.getResources().getString(R.string.app_name));
			nBuilder.setContentText(this.getResources().getString(R.string.offline_notification_message));
			
			nBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			nBuilder.setAutoCancel(true);
			
			//Calling the Activity
			Intent intent = new Intent(this, MemeComicsActivity.class);
			intent.setAction(OFFLINE_INTENT);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MemeComicsActivity.class);
			stackBuilder.addNextIntent(intent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			
			nBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(1, nBuilder.build());
		} else {
			nBuilder.setSmallIcon(android.R.drawable.stat_notify_error);
			nBuilder.setContentTitle(this.getResources().getString(R.string.app_name));
			// The text is the message field, which the no-space path fills with its error text.
			nBuilder.setContentText(this.message);
			
			nBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			nBuilder.setAutoCancel(true);
			
			Intent intent = new Intent(this, MemeComicsActivity.class);
			
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(MemeComicsActivity.class);
			stackBuilder.addNextIntent(intent);
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			
			nBuilder.setContentIntent(resultPendingIntent);
			
			NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			mNotificationManager.notify(2, nBuilder.build());
		}
	}

	protected void publishProgress(int progress) {
		Intent i = new Intent(OFFLINE_BROADCAST);
		
		i.putExtra("PROGRESS", progress);
		i.putExtra("TOTAL", total);
		
		sendBroadcast(i);
		
		System.out.println("Downloaded: " + progress);
	}

	/**
	 * Obtain application specific folder on external storage.
	 * @param context
	 * @return path of external app, specific folder
	 */
	public static String cacheFolder(Context context) {
		String packageName = context.getPackageName();
		String state = Environment.getExternalStorageState();
		String cacheFile = null;
		// Read-only media also yields a path; any other state returns null. The folder itself is
		// not created here.
		if (state.equals(Environment.MEDIA_MOUNTED) || 
				state.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			
			File externalPath = Environment.getExternalStorageDirectory();
			File appFiles = new File(externalPath.getAbsolutePath() +
			                        "/Android/data/" + packageName + "/files");

		    File cache = new File(appFiles + "/offline");
		    
		    cacheFile = cache.getAbsolutePath();
		} 
		
		return cacheFile;
	}
	
	/**
	 * Get path of the serialized saved array.
	 * 
	 * @param context
	 * @return path of the saved array, or null if external storage is unavailable
	 */
	public static String getOfflineArrayPath(Context context) {
		return (cacheFolder(context) != null) ? 
				cacheFolder(context) + "/posts.dat" : null;
	}
	
	/**
	 * If service is currently running.
	 */
	public static boolean isRunning() {
		return OfflineDownloadService.isRunning;
	}
}
