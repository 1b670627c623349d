package com.weldavan.memecomics;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.weldavan.memecomics.adapter.ImageLoader;
import com.weldavan.memecomics.adapter.OfflinePostAdapter;
import com.weldavan.memecomics.adapter.PostAdapter;
import com.weldavan.memecomics.common.RedditClient;
import com.weldavan.memecomics.common.Repository;
import com.weldavan.memecomics.datatype.Post;
import com.weldavan.memecomics.datatype.RedditThing;
import com.weldavan.memecomics.dialog.AppRater;
import com.weldavan.memecomics.service.OfflineDownloadService;
import com.weldavan.memecomics.tasks.LoginTask;
import com.weldavan.memecomics.tasks.OfflineTask;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;

import org.holoeverywhere.app.Activity;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.app.ProgressDialog;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.Toast;

/**
 * Main post list. The action bar spinner picks the page type, the tabs pick the sort order, and
 * the posts live in the shared Repository. Offline mode swaps in the offline adapter and hides the
 * tabs and spinner.
 */
public class MemeComicsActivity extends Activity {

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog.
	 */
	public static final int LOGIN_POPUP = 0;

	public static final int LOGOUT_POPUP = 1;
	
	/**
	 * Shared preferences file; the offline download prefs are read from it as well.
	 */
	public static final String PREFS_FILE = "PREFS_MEMES";
	
	private static final String ISHD_KEY = "IS_HD";
	
	private static final String CLIENT_FILE = "CLIENT_BACKUP";
	
	private static final String LAST_PAUSE = "LAST_PAUSE";

	/** our context for use with our inner classes */
	private android.app.Activity mContext;

	/** this is our news adapter for our main news list */
	private PostAdapter listAdapter;

	/** main news list */
	private ListView listView;

	/** the popup view for logins */
	private View popupView;

	/** the tabHost for this activity **/
	private TabHost tabHost;

	/** the tab widget of the tabHost **/
	private TabWidget tabWidget;

	/** the item position of the spinner */
	private int spinnerPosition = 0;

	/** the item position of the tab */
	private int tabPosition = 0;

	/** change this to adjust the number of types of pages to load **/
	public static final int REDDIT_NUMBERS = 4;

	/** the current page/jump number that we are on for scrolling */
	private int pageNumber = 0;

	/** this is the last post on our list */
	private String afterPost = null;

	/** controls the async task */
	private RedditParser parserTask;

	/** are we currently listening */
	public boolean mListening;

	/** this is our connectivity reciever (this tells us about network changes **/
	private ConnectivityBroadcastReceiver receiver;

	/** progress dialog loading posts on first run **/
	private ProgressDialog loadingDialog;

	/** used to ignore any scroll events **/
	private boolean ignoreScroll = true;

	/** first run of the app **/
	private boolean firstRun = true;

	/** ignores changing tabs (not by user input) */
	private boolean ignoreChangeTab = false;

	/** shows an error if no connectivity **/
	private LinearLayout errorLayout;

	/** keeps track of the last pause from the application lifecycle */
	private long lastPause;

	/** our reference for the refresh icon in the action bar */
	private MenuItem refreshIcon;

	/** our reference for the login icon in the action bar */
	private MenuItem loginIcon;

	/** our reference for the hdicon */
	private MenuItem hdIcon;

	/** our reference for the offline icon */
	private MenuItem offlineIcon;

	/** this is used for our download task */
	private BroadcastReceiver offlineReceiver;
	
	private OfflinePostAdapter offlineAdapter;
	
	private ImageLoader loader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		// Window features must be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_PROGRESS);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayUseLogoEnabled(false);

		ArrayAdapter<CharSequence> listNav = ArrayAdapter.createFromResource(this, R.array.page_type, R.layout.sherlock_spinner_dropdown_item);
		actionBar.setListNavigationCallbacks(listNav, new ActionBar.OnNavigationListener() {
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				// Selections made while firstRun is set are ignored. The flag is cleared only when
				// a load finishes, and set again in onPause.
				if (!firstRun) {
					// Moving back to the first tab would fire the tab listener and start a second
					// load. The flag makes that listener skip one event. If the first tab is
					// already current, no change event fires, and the flag stays set until a
					// successful load clears it.
					ignoreChangeTab = true;
					tabHost.setCurrentTab(0);
					tabPosition = 0;
					spinnerPosition = itemPosition;
					resetData();
					loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), mContext.getResources().getString(R.string.loading_body), false);
					// This execute relies on resetData having just made a fresh task, because an
					// AsyncTask can run only once.
					parserTask.execute("Navigation");
				}
				return true;
			}
		});

		setContentView(R.layout.main);

		// find the ad view
		AdView adView = (AdView) findViewById(R.id.ad);

		// Start loading the ad in the background.
		AdRequest adReq = new AdRequest();
		// The emulator always receives test ads.
		adReq.addTestDevice(AdRequest.TEST_EMULATOR);
		adView.loadAd(adReq);

		//start analytics
		EasyTracker.getInstance().activityStart(this);

		// this is our list of current downloaded images
		Repository.getInstance().add(Repository.POSTS_KEY, new ArrayList<Post>());

		// initialize the connectivity listener and object
		receiver = new ConnectivityBroadcastReceiver();

		// this receives the offline download progress
		offlineReceiver = new OfflineProgressReceiver();

		// we will compare this for when to reload the Reddit task
		lastPause = -1;

		// our tabHost that will hold the pages for our app
		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabHost.setup();

		// setup the tabs for the tabHost
		setupTab(new TextView(this), getResources().getString(R.string.tab_hot));

		setupTab(new TextView(this), getResources().getString(R.string.tab_new));

		setupTab(new TextView(this), getResources().getString(R.string.tab_controversial));

		setupTab(new TextView(this), getResources().getString(R.string.tab_top));

		//this is what handles the tabhost change of tabs
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			// The tab tags are the tab title strings from setupTab, and the positions follow the
			// order the tabs were added: hot 0, new 1, controversial 2, top 3. A tag that matches
			// none of these keeps the old position and still reloads.
			public void onTabChanged(String tabId) {

				///this is to prevent from the tab change tries to update the tabs here
				if (ignoreChangeTab) {
					ignoreChangeTab = false;
					return;
				}

				//when we change a tab, reset the current tab position
				if (tabId.equals("Hot"))
					tabPosition = 0;
				else if (tabId.equals("Controv."))
					tabPosition = 2;
				else if (tabId.equals("New"))
					tabPosition = 1;
				else if (tabId.equals("Top"))
					tabPosition = 3;
				else
					Log.i("Meme Comics Tab Change", "Not identified " + tabId);

				// reset our post data, but keep the adapter
				resetData();

				loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), mContext.getResources().getString(R.string.loading_body), false);

				// execute or parser but use "tab" to determine what this was from
				parserTask.execute("tab");
			}
		});

		tabWidget = (TabWidget) findViewById(android.R.id.tabs);

		// this is the layout for the error when there is no network connectivity
		errorLayout = (LinearLayout) findViewById(R.id.errorLayout);
		// The error view starts visible and is hidden only when a load begins.
		errorLayout.setVisibility(View.VISIBLE);

		// initialize our news tab adapter;
		this.loader = new ImageLoader(this);
		listAdapter = new PostAdapter(this, loader);

		// initialize the main list and then pass the adapter through
		listView = (ListView) findViewById(R.id.listNews);
		listView.setAdapter(listAdapter);

		// tell the adapter that are news list changed (and it won't actually change)
		listAdapter.notifyDataSetChanged();

		// tell our list what to do when we click on a news item
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// the arguments for this click will tell us what news article we just selected
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

				Post p;
				
				// The row position indexes whichever list backs the current adapter: the offline
				// adapter's items or the shared post list.
				if(Repository.getInstance().isOffline()){
					p = offlineAdapter.getItem(pos);
				}
				else{
					p = Repository.getInstance().getPosts().get(pos);
				}
				
				Intent i = new Intent(mContext, ViewerActivity.class);
				// PATH is always sent as an empty string; the post itself travels in POST.
				String path = "";

				i.putExtra("PATH", path);
				i.putExtra("POSITION", pos);
				i.putExtra("EVENT_TITLE", p.body.title);
				i.putExtra("POST", p);

				startActivity(i);

			}
		});

		// tell our list what to do when we scroll and hit the bottom (or near it)
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {}

			// Loads the next page once fewer than 3 posts remain below the last visible row. With
			// 25 posts, first visible 20 and 3 visible, 25 - 23 = 2, so it loads. Lists under 10
			// rows, an empty post list, or ignoreScroll set while a load is in flight all skip
			// this.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

				// if this has less than ten items then ignore, also make sure you can ignore this instance
				if (totalItemCount < 10 || ignoreScroll || Repository.getInstance().getPosts().size() <= 0 || Repository.getInstance().getPosts().size() - (firstVisibleItem + visibleItemCount) >= 3)
					return;
				else {

					// otherwise keep our after post the last post in the Reddit list
					pageNumber++;
					// The name of the last post becomes the "after" marker, so the next page
					// follows on from the posts already shown.
					afterPost = Repository.getInstance().getPosts().get(Repository.getInstance().getPosts().size() - 1).body.name;

					// no further scroll loads until this one ends
					ignoreScroll = true;

					// recreate this task since we can only use a task once
					parserTask = new RedditParser();

					// execute the parser now since we have all of our data
					parserTask.execute("scroll");
				}
			}
		});

		// our refresh click for the text body of the error view
		TextView refreshText = (TextView) findViewById(R.id.refreshText);
		refreshText.setOnClickListener(new View.OnClickListener() {

			// when we click, recreate the parser task and execute
			public void onClick(View v) {

				// if no network return out
				if (!isNetworkAvailable())
					showErrorMessage("refresh text");
				// if connected, parse again
				else {

					//start our network listener again
					startListening();

					// recreate this task and execute
					if (parserTask.getStatus() == Status.FINISHED || parserTask.getStatus() == Status.PENDING) {

						errorLayout.setVisibility(View.GONE);
						listView.setVisibility(View.INVISIBLE);

						loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), mContext.getResources().getString(R.string.loading_body), false);

						resetData();

						savePrefs();

						parserTask.execute("refresh");
					}
				}
			}
		});

		//this is the app rater
		AppRater.app_launched(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuItem ref = menu.add("Refresh");

		ref.setIcon(R.drawable.refresh);
		ref.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		refreshIcon = ref;

		SubMenu sub = menu.addSubMenu(99, 3, 1, "Options");

		RedditClient client = RedditClient.getInstance();

		if (client.isLoggedIn()) {
			//text changes to logout
			loginIcon = sub.add(R.string.options_logout);
		} else {
			//text changes to login
			loginIcon = sub.add(R.string.options_login);
		}

		if (Repository.getInstance().isHD()) {
			hdIcon = sub.add(R.string.options_hd_off);
		} else {
			hdIcon = sub.add(R.string.options_hd_on);
		}
		
		if (Repository.getInstance().isOffline()) {
			offlineIcon = sub.add(R.string.offline_on);
		} else {
			offlineIcon = sub.add(R.string.offline_off);
		}

		MenuItem item = sub.getItem();

		item.setIcon(R.drawable.ic_menu_moreoverflow_normal_holo_dark);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean ret = true;

		System.out.println(item.getItemId() + " : " + loginIcon.getItemId() + " : " + hdIcon.getItemId());

		// if the user selected the refresh icon then let's reparse the website
		if (item == refreshIcon) {

			// if no network return out
			if (!isNetworkAvailable()) {
				showErrorMessage("refresh button");
				ret = false;
			}
			// if connected, parse again
			else {

				//start our network listener again
				startListening();

				// recreate this task and execute
				if (parserTask.getStatus() == Status.FINISHED || parserTask.getStatus() == Status.PENDING) {

					errorLayout.setVisibility(View.GONE);
					listView.setVisibility(View.INVISIBLE);

					loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), mContext.getResources().getString(R.string.loading_body), false);

					resetData();

					savePrefs();

					parserTask.execute("options");
				}

			}

		}
		// the string will work here since both titles are the same for login and hd
		else if (item.getTitle().equals(loginIcon.getTitle())) {
			
			//this session can cause bugs, comment this out if problematic but for now you can't login while offline (search can't login)
			if(Repository.getInstance().isOffline()) {
				Toast.makeText(mContext, R.string.offline_login, Toast.LENGTH_LONG).show();
			}
			else {

				RedditClient client = RedditClient.getInstance();
				// if we are logged in, then we would have gotten logout
				if (client.isLoggedIn()) {
					showDialog(LOGOUT_POPUP);
				}
				// if we are not logged in, then we would have gotten login
				else
					showDialog(LOGIN_POPUP);
			}
		} else {
			// HD changes which posts getPosts returns, so toggling it clears the list and reloads.
			// When offline it returns at once, without calling super.
			if (item.getTitle().equals(hdIcon.getTitle())) {
				
				//you can't change hd while offline
				if(Repository.getInstance().isOffline()) {
					Toast.makeText(mContext, R.string.offline_hd, Toast.LENGTH_LONG).show();
					return ret;
				}
				else{

					Repository.getInstance().setHD(!Repository.getInstance().isHD());
		
					//change the text based on the hd option
					if (Repository.getInstance().isHD()) {
						hdIcon.setTitle(R.string.options_hd_off);
					} else {
						hdIcon.setTitle(R.string.options_hd_on);
					}
		
					if (parserTask.getStatus() == Status.FINISHED || parserTask.getStatus() == Status.PENDING) {
		
						//hide the error message layout
						errorLayout.setVisibility(View.GONE);
						listView.setVisibility(View.INVISIBLE);
		
						//create and display progress dialog
						loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), mContext.getResources().getString(R.string.loading_body), false);
		
						//reset our data and adapters
						resetData();
		
						//send current settings to be saved
						savePrefs();
		
						//load posts with our parser again
						parserTask.execute("options");
					}
					
				}
			} else if (item.getTitle().equals(getString(R.string.offline_off))) {

				// double check if there is a file already, if it is there then ask to overwrite
				String path = OfflineTask.getOfflineArrayPath(mContext);
				// With no offline path available, the tap falls through to the default handling.
				if (path == null)
					return super.onOptionsItemSelected(item);

				File posts = new File(path);

				// if there is a posts file available then ask to overwrite, otherwise move on
				if (posts.exists()) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(getResources().getString(R.string.popup_offline_message));
					builder.setTitle(getResources().getString(R.string.popup_offline_title));

					// Choosing "no" deletes every cached offline file before a new offline
					// download is set up.
					builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							File cache = new File(OfflineTask.cacheFolder(mContext));
							for (File f : cache.listFiles())
								f.delete();
							
							dialog.dismiss();
							
							startActivity(new Intent(mContext, OfflineActivity.class));

						}
					});

					builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

					// Choosing "yes" keeps the existing offline posts and switches to showing
					// them, with the tabs and spinner hidden.
					builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
							//change text of offlineicon
							offlineIcon.setTitle(getString(R.string.offline_on));
							
							//stop listening to network since we will delete this anyway
							stopListening();
							
							//make sure the tab is gone, this hides the list view of the tabs so don't refer to them
							tabWidget.setVisibility(View.GONE);
							
							Repository.getInstance().setOffline(true);
							
							//setup action bar (we have to remove the spinner, or it will FC)
							getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
							getSupportActionBar().setDisplayShowTitleEnabled(true);
							getSupportActionBar().setTitle(getString(R.string.offline_mode));
							
							//now create our adapter to load the images
							offlineAdapter = new OfflinePostAdapter(mContext, loader);
							listView.setAdapter(offlineAdapter);
							
							//display all this
							listView.setVisibility(View.VISIBLE);

							dialog.dismiss();
						}
					});
					builder.create().show();
				} else {
					startActivity(new Intent(this, OfflineActivity.class));
				}
			} else if (item.getTitle().equals(getString(R.string.offline_on))) { // the text will be offline mode...
				listView.setAdapter(listAdapter);
				
				//re-enable the tabs and fix the action bar again
				tabWidget.setVisibility(View.VISIBLE);
				
				Repository.getInstance().setOffline(false);
				
				//setup action bar
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
				getSupportActionBar().setDisplayShowTitleEnabled(false);
				
				resetData();
				
				//start our network listener again
				startListening();
				
				//now reload the posts
				parserTask.execute("go online");

				item.setTitle(getString(R.string.offline_off)); // set the text as go online so it can revert back
			}

			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	@Override
	protected void onStop() {
		super.onStop();

		//stop analytics
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * this is for when we parse the website (don't really want to lose all our posts, knowledge is power, right?)
	 */
	private void resetData() {

		// first clear the adapter data
		Repository.getInstance().getPosts().clear();

		// notify the adapter that we cleared (eh, just to make sure we do...I forgot if we need to do this) 
		listAdapter.notifyDataSetChanged();

		// reset the next page number first
		pageNumber = 0;

		// this will now be the top of the newest list, so be sure to set this to null
		afterPost = null;

		// cancel the task if it is currently running the background
		if ((parserTask != null) && (parserTask.getStatus() != Status.FINISHED)) {
			// Interrupts a running load so its results do not mix into the cleared list.
			parserTask.cancel(true);
		}

		//recreate the parser class
		parserTask = new RedditParser();
	}

	/**
	 * this is for our android lifecycle (when we stop our app, this will execute)
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// don't forget to stop our BroadReceiver, just cause
		stopListening();

		//treat the next resume as a first run
		firstRun = true;

		//unregister our offload Broadcast, this is if we started the service from the Offline Activity
		try {
			// In offline mode, onResume returns before registering this receiver, so unregistering
			// can throw here. That case is caught.
			mContext.unregisterReceiver(offlineReceiver);
		} catch (IllegalArgumentException ex) {
			//ignore this error, this is never good practice btw, except for here (and other places).
		}

		// save our preferences for our next run
		savePrefs();

		//stop our loader dialog if showing (such as changing orientation)
		if (loadingDialog != null) {
			// Dismissing here keeps the dialog from outliving the window, for example when the
			// orientation changes.
			loadingDialog.dismiss();
		}
	}

	/**
	 * this is for when we return to our app (basically a good alternative for on create)
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		//do teh deleteness of file pointed
		if(Repository.getInstance().get(Repository.TODELETE_KEY) != null){
			// The key is never removed, so this check runs on every resume. The exists test keeps
			// repeat deletes from acting twice.
			File toDelete = new File((String) Repository.getInstance().get(Repository.TODELETE_KEY));
			if(toDelete.exists())
				toDelete.delete();
		}

		// recreate this task
		parserTask = new RedditParser();

		//if we are not downloading get rid of the progress bar here
		if (!OfflineDownloadService.isRunning()) {
			try {
				setProgressBarVisibility(false);
			} catch (ClassCastException cce) {
				//ignore this for now when we exit the application, for now...
			}
		}

		//check if we were downloading when we exit the app (included crash)
		SharedPreferences prefs = getSharedPreferences(MemeComicsActivity.PREFS_FILE, Context.MODE_PRIVATE);
		// This restarts a download that the prefs still mark as running while the service is not
		// running, using the saved total, HD flag and choice.
		if (prefs.getBoolean(OfflineDownloadService.PREFS_OFFLINE, false) && !OfflineDownloadService.isRunning()) {
			//create the new task here
			Intent intent = new Intent(this, OfflineDownloadService.class);
			intent.putExtra("TOTAL", prefs.getInt(OfflineDownloadService.PREFS_TOTAL, 0));
			intent.putExtra("IS_HD", prefs.getBoolean(OfflineDownloadService.PREFS_HD, false));
			intent.putExtra("CHOICE", prefs.getInt(OfflineDownloadService.PREFS_CHOICE, 0));

			//now run the service for download
			startService(intent);

			//now dismiss this intent from all future action
			setIntent(new Intent());
		}

		//OFFLINE TASK NOTE: on start click
		if (getIntent().getAction() != null && getIntent().getAction().equals(OfflineDownloadService.OFFLINE_INTENT)) {

			//change text of offlineicon
			if (offlineIcon != null) {
				offlineIcon.setTitle(getString(R.string.offline_on));
			}

			//stop listening to network changes
			stopListening();

			//make sure the tab is gone, this hides the list view of the tabs so don't refer to them
			tabWidget.setVisibility(View.GONE);

			Repository.getInstance().setOffline(true);

			//stop listening to connectivity changes
			stopListening();

			//setup action bar
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			getSupportActionBar().setDisplayShowTitleEnabled(true);
			getSupportActionBar().setTitle(getString(R.string.offline_mode));

			//now load upp the image loader
			this.offlineAdapter = new OfflinePostAdapter(mContext, loader);
			listView.setAdapter(offlineAdapter);

			//display all this
			listView.setVisibility(View.VISIBLE);
			errorLayout.setVisibility(View.GONE);

			//done, don't repeat this action again
			setIntent(new Intent());
			// Returning here skips registering the offline receiver and the network reload, so
			// offline mode never fetches posts.
			return;
		}

		//let our receiver start listening here
		IntentFilter filter = new IntentFilter();
		filter.addAction(OfflineDownloadService.OFFLINE_BROADCAST);
		mContext.registerReceiver(offlineReceiver, filter);

		// since we just got back, let's start our listening again
		if (isNetworkAvailable()) {

			// load our apps memory preferences
			loadPrefs();

			// get the difference of times
			long timeSincePause = Calendar.getInstance().getTimeInMillis() - lastPause;

			//start our listen task (this only attaches, so we should really be able to call it multiple times so don't worry)
			startListening();

			// if we have posts and paused less than 2 minutes ago then we should not pre-update our posts
			// basically this will happen most of the time if we just back out or put the application in the task tray, then we will return here
			if (Repository.getInstance().getPosts().size() > 0 && timeSincePause < 120000)
				firstRun = false;
			else if (Repository.getInstance().getPosts().size() == 0 || lastPause == -1 || timeSincePause >= (2 * 60 * 1000)) { //if it has been more than 2 minutes ago, then let's load it up again

				// A reload happens when there are no posts, when no pause time was ever saved (-1
				// from loadPrefs), or when the last save was 2 * 60 * 1000 = 120000 ms or more
				// ago. savePrefs also runs on refresh, so the time reflects whichever came last.
				loadingDialog = ProgressDialog.show(mContext, mContext.getResources().getString(R.string.loading_title), mContext.getResources().getString(R.string.loading_body), false);

				resetData();

				//now hide the error layout
				errorLayout.setVisibility(View.GONE);
				listView.setVisibility(View.INVISIBLE);

				// reload the posts now
				parserTask.execute("no net");
			}
		}
		else if (!Repository.getInstance().isOffline()) {
			// no network, show error instead of listview
			showErrorMessage("resume");
		}
	}

	@Deprecated
	@SuppressWarnings("deprecation")
	@Override
	protected Dialog onCreateDialog(int id) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		Dialog dialog;

		switch (id) {
		case (LOGIN_POPUP):

			LayoutInflater inflater = getLayoutInflater();
			// The login view is inflated once and reused, so the typed username survives between
			// dialogs.
			if (popupView == null)
				popupView = inflater.inflate(R.layout.login_layout, null);

			// The last username used is filled in from the Repository.
			if (Repository.getInstance().get(Repository.USER_KEY) != null) {
				EditText username = (EditText) popupView.findViewById(R.id.popup_username);
				username.setText((String) Repository.getInstance().get(Repository.USER_KEY));
			}

			EditText editText = (EditText) popupView.findViewById(R.id.popup_password);
			editText.setTransformationMethod(new PasswordTransformationMethod());

			builder = builder.setView(popupView);

			builder.setPositiveButton(R.string.popup_login, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					EditText username = (EditText) popupView.findViewById(R.id.popup_username);
					EditText password = (EditText) popupView.findViewById(R.id.popup_password);

					System.out.println("Logging in with: " + username.getText());

					// The login task receives the login item, so it can change that item's title
					// once the result is known.
					LoginTask task = new LoginTask(mContext, loginIcon);
					task.execute(username.getText().toString(), password.getText().toString());

					Repository.getInstance().add(Repository.USER_KEY, username.getText().toString());

					// The password field is cleared after the task has copied its text.
					password.setText("");
				}
			});

			builder.setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();

			break;
		case (LOGOUT_POPUP):

			// The message includes the user name of the current login.
			String message = getResources().getString(R.string.logout_dialog_message, RedditClient.getInstance().getLogin().getUser());

			builder.setMessage(message).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					RedditClient.getInstance().logout();

					//this will clear the shared file with the search as well
					deleteFile(CLIENT_FILE);

					//change login to logout
					loginIcon.setTitle(R.string.options_login);
				}
			}).setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});

			dialog = builder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * this restarts the parser
	 */
	public void reloadPosts() {

		// clear the list and recreate this task, then reexecute it again
		resetData();
		parserTask.execute("reload");
	}

	/**
	 * this is to reshow the login popup if we entered the wrong password
	 */
	public void showLoginPopup() {
		showDialog(LOGIN_POPUP);
	}

	/**
	 * this is just loading any prefs from the app
	 */
	private void loadPrefs() {
		SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
		lastPause = prefs.getLong(LAST_PAUSE, -1);
		Repository.getInstance().setHD(prefs.getBoolean(ISHD_KEY, false));

		try {
			// A missing backup file, such as on the first run, is only logged, and the client
			// keeps its state.
			RedditClient.read(openFileInput(CLIENT_FILE));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * this will save all the prefs from the application (should only include one preference besides redditclient, which is lastPause)
	 */
	private void savePrefs() {
		SharedPreferences.Editor editor = getSharedPreferences(MemeComicsActivity.PREFS_FILE, Context.MODE_PRIVATE).edit();
		// LAST_PAUSE stores the current time in milliseconds, which onResume compares against the
		// 2 minute window.
		editor.putLong(MemeComicsActivity.LAST_PAUSE, Calendar.getInstance().getTimeInMillis());
		editor.putBoolean(ISHD_KEY, Repository.getInstance().isHD());
		editor.commit();

		try {
			// The client state is written to a private app file, replacing any earlier backup.
			RedditClient.getInstance().backup(openFileOutput(CLIENT_FILE, Context.MODE_PRIVATE));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds a tab to the tabHost (this is just a reference created, this is only used once)
	 * 
	 * @param view the ListView for that individual tab
	 * @param tag the identifier for the tab
	 */
	private void setupTab(final View view, final String tag) {
		View tabview = createTabView(tabHost.getContext(), tag);
		// The tag is also the tab id passed to the tab change listener. Each tab's content is an
		// empty view, because one list below the tabs serves every tab.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				return view;
			}
		});
		tabHost.addTab(tabSpec);
	}

	/**
	 * this is the Tab View, which is uquie to each device (no tabhost, no tab, so onlt used once)
	 * 
	 * @param context data for application
	 * @param text title of the tab
	 * @return the view for to add to the tab host
	 */
	private static View createTabView(final Context context, final String text) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		return view;
	}

	/**
	 * this broadcast reciever will help us determine if we have connectivity or not
	 */
	private class ConnectivityBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Events are ignored unless listening is on. Only a loss of connectivity is handled;
			// when the connection returns, the error view stays up until the user refreshes.
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && mListening) {

				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

				if (noConnectivity) //this is true if we have no connectivity
					showErrorMessage("listener");
			}
		}
	}

	/**
	 * Is the network available 
	 * @return are we connected to the network?
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// With no active network, getActiveNetworkInfo returns null, which counts as not
		// connected.
		return activeNetworkInfo == null ? false : activeNetworkInfo.isConnected();
	}

	/**
	 * this is for listening for network connectivity
	 */
	public synchronized void startListening() {
		// The flag prevents registering the receiver twice.
		if (!mListening) {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mContext.registerReceiver(receiver, filter);
			mListening = true;
		}
	}

	/**
	 * this dettaches our connectivity listener
	 */
	public synchronized void stopListening() {
		// The flag prevents unregistering a receiver that is not registered, which Android rejects
		// with IllegalArgumentException.
		if (mListening) {
			mContext.unregisterReceiver(receiver);
			mListening = false;
		}
	}

	/**
	 * passes this key so we know what to execute
	 */
	private class RedditParser extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... where) {

			//don't scroll while we are updating here
			ignoreScroll = true;

			// The page type index is spinnerPosition * REDDIT_NUMBERS + tabPosition, so each
			// spinner entry owns a block of four sort tabs; for example spinner 2 on tab 3 asks
			// for 2 * 4 + 3 = 11. With afterPost set, loading continues after that post at
			// pageNumber; otherwise it starts from the top.
			RedditThing listing;

			//continue after the last post if we have one, otherwise load from the top
			if (afterPost != null)
				listing = RedditClient.getInstance().getPosts(spinnerPosition * REDDIT_NUMBERS + tabPosition, getCacheDir(), pageNumber, afterPost, where[0], Repository.getInstance().isHD());
			else
				listing = RedditClient.getInstance().getPosts(spinnerPosition * REDDIT_NUMBERS + tabPosition, getCacheDir(), where[0], Repository.getInstance().isHD());

			// A null listing counts as a failure, and onPostExecute then shows the error view.
			return listing != null ? true : false;
		}

		// notify the parent that this task completed and what the result was (or if we were successfull)
		@Override
		protected void onPostExecute(Boolean sucess) {

			//no longer the first run then
			firstRun = false;

			//allow scrolling now
			ignoreScroll = false;

			if (sucess) {

				//redraw the views to force it to fix everything (otherwise it is all one line)
				listView.invalidate();

				listAdapter.notifyDataSetChanged();

				listView.setVisibility(View.VISIBLE);

				//reset the ignore change of tab
				ignoreChangeTab = false;
			} else {
				showErrorMessage("postExecute");
			}

			//stop showing our progress dialog
			if (loadingDialog != null) {
				// The dialog can be null when the load came from scrolling or reloadPosts, since
				// neither shows one.
				loadingDialog.dismiss();
			}
		}
	}

	/**
	 * Hide the error for the user interface
	 * @param where where was this executed from?
	 */
	private void hideErrorMessage(String where) {
		System.out.println("ERROR: " + where);

		//hide the view
		errorLayout.setVisibility(View.GONE);
		listView.setVisibility(View.VISIBLE);
	}

	/**
	 * Show an error message for any of the listeners or otherwise
	 * @param where where was this executed from?
	 */
	private void showErrorMessage(String where) {
		System.out.println("ERROR: " + where);
		listView.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * this receiver gets the progress broadcasts for downloading the offline posts (the progress is not shown)
	 */
	private class OfflineProgressReceiver extends BroadcastReceiver {

		int total = 0;
		int step = 0;

		public OfflineProgressReceiver() {
			super();
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			intent.getExtras().getInt("PROGRESS");
		}
	}
}
