/*
 * Shows one post's image full screen with pinch zoom, and lets the user save it to external
 * storage or share it. onCreate reads the title, position and post from the intent and loads an
 * ad. It then either decodes the image from the offline cache folder by position or starts
 * ImageDownloader on the post's image URL. The downloader writes the image as a PNG file, points
 * imagePath at it and registers it with Repository for deletion. The save and share menu items
 * then read imagePath, and the loading dialog opened in onCreate is dismissed on both paths.
 */
package com.weldavan.memecomics;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.tasks.OfflineTask;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.holoeverywhere.app.ProgressDialog;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ViewerActivity extends org.holoeverywhere.app.Activity{
	/**
	 * Prefix for images saved to the pictures folder, e.g. rage_comic_My_Comic.png.
	 */
	private static final String FILE_NAME ="rage_comic_";
	private ImageView zoomView;
	/**
	 * Starts as the PATH extra and is replaced by the offline cache file or the downloaded file;
	 * save and share read it, so until a download finishes they use the PATH value.
	 */
	private String imagePath;
	private Context mContext;
	private android.app.Activity mActivity;
	/**
	 * Names the offline cache file as "<position>.png" inside OfflineTask.cacheFolder.
	 */
	private int actualPosition = -1;
	private Post post;
	private ProgressDialog loadingDialog;
	/**
	 * Filled from the serialized cachePosts file; stays null if reading fails.
	 */
	private ArrayList<Post> downloadedPosts = null;
	private PhotoViewAttacher mAttacher;
	private ImageDownloader downloader = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		EasyTracker.getInstance().activityStart(this);		
		Bundle bundle = getIntent().getExtras();
		imagePath = bundle.getString("PATH");
		String titleText = bundle.getString("EVENT_TITLE");
		actualPosition = bundle.getInt("POSITION");
		post = (Post) bundle.get("POST");
		mActivity = this;
		// The title set here is read back by the save action to build the file name.
		getSupportActionBar().setTitle(titleText);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setContentView(R.layout.viewer);		
		
		AdView adView = (AdView)this.findViewById(R.id.ad);
		AdRequest adReq = new AdRequest();
		adReq.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adReq);
		
		// Any read or class failure is only logged, leaving downloadedPosts null, and the activity
		// goes on.
		try {            
			final FileInputStream fis = new FileInputStream(new File(getCacheDir()+"/cachePosts"));
			ObjectInputStream in = new ObjectInputStream(fis);
			downloadedPosts = (ArrayList<Post>) in.readObject();
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		zoomView = (ImageView) findViewById(R.id.zoomview);
		downloader = new ImageDownloader();
		String[] urls = new String[1];
		urls[0] = post.body.imageUrl;
		// Both branches below must dismiss this dialog: the offline branch does it at once, and
		// the online branch does it in onPostExecute.
		loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), 
				mContext.getResources().getString(R.string.loading_body), false);
		// Offline mode decodes the cached file synchronously; no network is used.
		if (Repository.getInstance().isOffline()) {
			zoomView.setImageBitmap(BitmapFactory.decodeFile(OfflineTask.cacheFolder(this) + "/" + actualPosition + ".png"));
	    	zoomView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mAttacher = new PhotoViewAttacher(zoomView);
			mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// Points save and share at the cached file.
			imagePath = OfflineTask.cacheFolder(this) + "/" + actualPosition + ".png";
			mAttacher.update();
			loadingDialog.dismiss();
		} else {
			downloader.execute(urls);
		}
		
		
		
	}
	
	private void showHtml() {
		
	}
	
	/**
	 * Replaces spaces and both slash kinds with underscores so the title cannot add path segments,
	 * e.g. "a b/c" becomes "a_b_c".
	 */
	private static String fileNameFor(String title) {
		return title.replace(' ', '_').replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	
	/**
     * Creates the menu items 
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getSupportMenuInflater().inflate(R.menu.viewer_menu, menu); 
        return super.onCreateOptionsMenu(menu);
    }
	
   /**
     * Sets the actions of the menu items.
     * @param item: Item to load actions from.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	System.out.println("item: " + item.getItemId() + " : " + android.R.id.home);
        switch (item.getItemId()) {
        // The up arrow simply closes this screen.
        case android.R.id.home:
        	mActivity.finish();
        break;
        // Copies the bytes at imagePath into rage_comic_<title>.png under external media/Pictures,
        // creating the folder if needed. It returns false with a toast if storage is not mounted.
        // A failed mkdirs throws, which is caught and logged like other IO errors.
        case R.id.menu_save:
        
        	try{
        		final FileInputStream fis = new FileInputStream(imagePath);
        		FileChannel fisChannel = fis.getChannel();	            
	            if ( !Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ) {
						Toast.makeText(getBaseContext(),R.string.toast_sd_error,Toast.LENGTH_LONG).show();
						fis.close();
						return false;
	            }
	            File media = new File(Environment.getExternalStorageDirectory() + "/media/Pictures");
	            if (!media.exists()) {
	                boolean res = media.mkdirs();
	                if(!res) {
	                        throw new IOException("Could not create directory");
	                }
	            }	            
				// Equal titles give the same file name, so saving twice overwrites the earlier
				// copy.
				String title = fileNameFor(this.getSupportActionBar().getTitle().toString());
				File pictureFile = new File(media + "/" + FILE_NAME + title + ".png");
	            if ( !pictureFile.exists() ) {
	            	pictureFile.createNewFile();
	            }
	            FileOutputStream fos = new FileOutputStream(media + "/" + FILE_NAME + title + ".png");
			    FileChannel fosChannel = fos.getChannel();
			    // Copies the whole source file, from position 0 for size bytes, channel to
			    // channel.
			    fosChannel.transferFrom(fisChannel, 0, fisChannel.size());
			    fis.close();
			    fisChannel.close();
			    fos.close();
			    fosChannel.close();
			    Toast.makeText(getBaseContext(),getResources().getString(R.string.toast_sd_save)+media,Toast.LENGTH_SHORT).show();			    
		    } catch ( FileNotFoundException e ) {			
				e.printStackTrace();
			} catch ( IOException  e ) {
				e.printStackTrace();
			}            
		break;        
		// Shares the image at imagePath as a PNG stream, with the post title as subject and title
		// and the title plus post URL as text.
		case R.id.menu_share:
			Intent share = new Intent(Intent.ACTION_SEND);
			share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			share.setType("image/png");
			share.putExtra(Intent.EXTRA_SUBJECT, post.body.title);
			share.putExtra(Intent.EXTRA_TITLE, post.body.title);
			share.putExtra(Intent.EXTRA_TEXT, post.body.title + " - " + post.body.url + System.getProperty("line.separator") +
					System.getProperty("line.separator") + " Sent with Meme Comics (http://app.example)");
			Uri uri = Uri.fromFile(new File(imagePath));
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, getString(R.string.share_title)));			
		break;
        default:
        		
        break;
        }	
        // Every item except a save with unmounted storage reports the event as handled.
        return true;
    }
    
/**
 * Fetches one image URL off the main thread, stores it as a PNG file, and shows it in
 * onPostExecute.
 */
private class ImageDownloader extends AsyncTask<String, Void, Boolean> {
	/**
	 * Set in the background thread and read on the main thread in onPostExecute; stays null unless
	 * decoding succeeded.
	 */
	Bitmap bitmap;
	@Override
	protected Boolean doInBackground(String... params) {
	    String url = params[0];
	    HttpClient httpClient = new DefaultHttpClient();			
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse res = httpClient.execute(request);
			// Any status other than 200 counts as failure and leaves the view empty.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return false;
			}
			final byte[] imageBytes = EntityUtils.toByteArray(res.getEntity());
			res.getEntity().consumeContent();
			bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			// A body that is no image decodes to null, and fails like a bad status.
			if (bitmap == null) {
				return false;
			}
			// The file is named from the post title in the external storage root; PNG is lossless,
			// so the quality value 70 has no effect.
			FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/" + fileNameFor(post.body.title) + ".png"));
			bitmap.compress(Bitmap.CompressFormat.PNG, 70, out);
			out.close();
			imagePath = Environment.getExternalStorageDirectory()+ "/" + fileNameFor(post.body.title) + ".png";
			// Registered under TODELETE_KEY, so the temporary file is listed for later removal by
			// Repository.
			Repository.getInstance().add(Repository.TODELETE_KEY, imagePath);
		    
			return true;
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when the request or file write threw.
		return false;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Dismissed for both results; on failure no bitmap or zoom attacher is set, so the screen
		// stays blank.
		loadingDialog.dismiss();
		if (result) {
			zoomView.setImageBitmap(bitmap);
	    	zoomView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			mAttacher = new PhotoViewAttacher(zoomView);
			mAttacher.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	}
}



}
