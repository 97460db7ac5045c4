/*
 * Shows the item list for one feed and keeps that feed fresh through a background service.
 * onCreate gets the URL from the subclass, calls refreshFeed(false), which finds the channel row
 * and sets channelId, and only then starts loader 1, which lists that channel's items in the
 * adapter. A refresh registers RSSResponseReceiver, clears the channel's last_update and starts
 * RssService; the finish broadcast for this URL writes the current date back and unregisters the
 * receiver. Both receivers turn the refresh menu item into a progress view and back. onPause drops
 * both receivers and stops the service, and onResume registers again and re-checks freshness.
 */
package com.mivorio.dev137436.app381591;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioActivity
                                      implements LoaderManager.LoaderCallbacks, FeedListAdapter.ItemClickListener, FeedListAdapter.ItemShareListener {
    /**
     * Vertical linear layout manager created in onCreate and attached to recyclerView.
     */
    protected RecyclerView.LayoutManager layoutManager;

	/**
	 * This screen's feed URL. It is set in onCreate, and both receivers match broadcast URLs
	 * against it.
	 */
	private String feedUrl;

    protected FeedListAdapter adapter;
    protected RecyclerView recyclerView;

    /**
     * Null until onCreateOptionsMenu runs; the refresh animation methods check it before touching
     * the menu.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh starts before the menu exists, so onCreateOptionsMenu can start the
     * animation late.
     */
    private boolean refreshPending;

	/**
	 * Non-null exactly while a refresh started by refreshFeed is awaiting its finish broadcast;
	 * refreshFeed uses this to refuse a second concurrent refresh.
	 */
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
    
    /**
     * Passed to AppUtils.getActivityTitle to build the title handed to the detail screen.
     */
    int feedIndex = -1;
    /**
     * Stays -1 until refreshFeed finds the channel row; it filters loader queries, goes to the
     * detail screen and RssService, and keys last_update writes.
     */
    private long channelId = -1;

    private int unusedCounterA = 0;
    private int unusedCounterB = 0;
    private int unusedCounterC = 0;
    private int unusedCounterD = 0;

    /**
     * Values getOpenMode may return; onItemClick does nothing for any other value.
     */
    public final static class OpenMode {
        protected OpenMode() {

        }

        public final static int DETAIL = 1;
        public final static int LINK_IN_APP = 2;
        public final static int BROWSER = 3;
        /**
         * DEFAULT is the same value as DETAIL, so it takes the DETAIL branch in onItemClick.
         */
        public final static int DEFAULT = DETAIL;
    }

    /**
     * Registered in refreshFeed for FEED_PROCESSED broadcasts; the STARTING extra tells a start
     * notice from a finish notice.
     */
    public class RSSResponseReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            boolean startingFlag = intent.getBooleanExtra("STARTING", false);
            
            // A FEED_STARTING action starts the animation whatever URL it carries.
            if (intent.getAction().equals("com.mivorio.dev137436.app381591.intent.action.FEED_STARTING")) {
                startRefreshAnimation();
            }
            else if (url != null && url.equals(feedUrl)) {
                // We hit either starting or finished for our URL
                if (startingFlag) {
                    // Start
                    startRefreshAnimation();
                }
                else {
                    // Finished - Update last refresh date of the channel
                    stopRefreshAnimation();
					// Unregistering here clears responseReceiver, so refreshFeed will accept the
					// next refresh request.
					unregisterResponseReceiver();

			        // This string is what refreshFeed later parses to decide whether five minutes
			        // have passed.
			        String lastUpdate = DateParser.getCurrentDateString();

			        ContentResolver resolver = getContentResolver();

			        ContentValues channel = new ContentValues();
			        channel.put("last_update", lastUpdate);
			        
			        resolver.update(FeedContract.ChannelTable.CONTENT_URI, channel, "_id=?", new String[] {"" + channelId});
                }
            }
        }
    }

    /**
     * Listens for FEED_STARTING and shows progress only when the broadcast names this screen's
     * URL.
     */
    public class RSSStartReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String url = intent.getStringExtra("URL");
            
            if (url != null && url.equals(feedUrl))
                startRefreshAnimation();
        }
    }
    
    /**
     * The null check keeps onCreate and onResume, which both run when the screen opens, from
     * registering a second receiver.
     */
    private void registerStartReceiver() {
        // Prepare for starting broadcasts
        if (startReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app381591.intent.action.FEED_STARTING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            startReceiver = new RSSStartReceiver();
            registerReceiver(startReceiver, intentFilter);
        }
    }

    protected abstract int getOpenMode();

    @Override
    public final void onItemClick(Cursor items, int position)
    {
        Intent intent = null;

        if (position < 0)
            return;
        
        // The link is read for every mode but only used by the BROWSER branch.
        String url = items.getString(items.getColumnIndexOrThrow("link"));

        switch (getOpenMode()) {
        // DETAIL and LINK_IN_APP build the same intent and differ only in OPEN_LINK_IN_APP; the
        // extras are the keys RSSContentActivity.onCreate reads back.
        case OpenMode.DETAIL: {
            intent = new Intent(this, getDetailActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("OPEN_LINK_IN_APP", false);
            // The list position becomes the detail pager's start page, which lines up because both
            // screens query the same channel's items with no sort order given.
            intent.putExtra("POSITION", position);
            intent.putExtra("CHANNELID", channelId);
            intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppUtils.getActivityTitle(this, feedIndex));
            intent.putExtra("SUPPRESS_ADMOB", false);
            intent.putExtra("SUPPRESS_ADS", false);
            intent.putExtra("UP_INTENT", getUpIntent());
            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83270);
            break;
        }

        case OpenMode.LINK_IN_APP: {
            intent = new Intent(this, getDetailActivityClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("OPEN_LINK_IN_APP", true);
            intent.putExtra("POSITION", position);
            intent.putExtra("CHANNELID", channelId);
            intent.putExtra("FEED_LIST_ACTIVITY_TITLE", AppUtils.getActivityTitle(this, feedIndex));
            intent.putExtra("SUPPRESS_ADMOB", false);
            intent.putExtra("SUPPRESS_ADS", false);
            intent.putExtra("UP_INTENT", getUpIntent());
            intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
            intent.putExtra("ThemeResourceId", R.style.ActivityTheme_Rss83270);
            break;
        }

        case OpenMode.BROWSER: {
            try {
    			WebLinkOpener.openInBrowser(this, url);
    		}
    		catch (ActivityNotFoundException e) {
    			Toast.makeText(this, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
    		}
    		break;
        }

        }

        // BROWSER leaves intent null and an unknown mode sets nothing, so only the two detail
        // modes reach the start; if no activity resolves, the click has no effect.
        if (intent != null) {
            try {
                SafeActivityStarter.start(this, intent);
            }
            catch (ActivityNotFoundException e) {

            }
        }
    }

    /**
     * manualRefresh skips the five-minute freshness check and the onBeforeRefresh hook; a refresh
     * already running still makes it return.
     */
    public final void refreshFeed(boolean manualRefresh) {
        // If the responseReceiver is registered, there is already a refresh
        // in progress, so bail.
        if (responseReceiver != null)
            return;

        String url = feedUrl;
        
        if (url == null || url.equals(""))
            return;
        
        // Dummy up creating channel if it doesn't exist
        boolean doRefresh = false;
        
        ContentResolver resolver = getContentResolver();

        ContentValues channel = new ContentValues();
        channel.put("title", url);
        channel.put("link", url);

        // channelId comes from the URI this insert returns, and the row at that URI is then
        // queried for last_update.
        Uri channelUri = resolver.insert(FeedContract.ChannelTable.CONTENT_URI, channel);
        
        String lastUpdate = DateParser.getCurrentDateString();
        
        Cursor found = resolver.query(channelUri, null, null, null, null);

        // If the query returns no row, doRefresh stays false and channelId keeps its old value.
        if (found != null && found.moveToFirst()) {
            channelId = ContentUris.parseId(channelUri);

            if (manualRefresh) {
                doRefresh = true;
            }
            else {
                String last = found.getString(found.getColumnIndexOrThrow("last_update"));
                if (last == null || last.equals("")) {
                    // Never updated - Refresh
                    doRefresh = true;
                }
                else {
                    // An unparseable stored date is treated like a missing one and forces a
                    // refresh.
                    Date dateLast = DateParser.parse(last);
                    
                    if (dateLast != null) {
                        Calendar calendar = Calendar.getInstance();

                        calendar.setTime(dateLast);
                        calendar.add(Calendar.MINUTE, 5);
                        Date dateFive = calendar.getTime();

                        // Now is taken by formatting and re-parsing the current date so both sides
                        // go through DateParser the same way.
                        Date dateNow = DateParser.parse(lastUpdate);
                        
                        // Starts at -1 so that if either date is null the check below still
                        // requests a refresh.
                        int diffToNow = -1;

                        if (dateFive != null && dateNow != null) {
                            // Example: last update 3 minutes ago puts dateFive 2 minutes in the
                            // future, compareTo is positive and nothing happens; 6 minutes ago
                            // puts it 1 minute in the past, the result is negative and a refresh
                            // starts.
                            diffToNow = dateFive.compareTo(dateNow);
                        }

                        // If date plus 5 minutes is before now, we are ready to refresh
                        if (diffToNow < 0) {
                            doRefresh = true;
                        }
                    }
                    else {
                        doRefresh = true;
                    }
                }
            }
        }
        // The cursor is closed on every path, including one that moved to no row.
        if (found != null)
            found.close();
        
        // If updated, do nothing.  If no refresh date or not refreshed within the past 5 minutes, request refresh.
        if (doRefresh) {
            // The subclass hook runs only for automatic refreshes, not when the user taps refresh.
            if (!manualRefresh) {
                onBeforeRefresh();
            }

            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev137436.app381591.intent.action.FEED_PROCESSED");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			// The receiver is registered before the service starts so the finish broadcast for
			// this URL can be caught.
			responseReceiver = new RSSResponseReceiver();
            registerReceiver(responseReceiver, intentFilter);
            
            // Clear existing refresh date
            channel = new ContentValues();
            // Empty last_update counts as never updated, so if the finish broadcast is not
            // received the next automatic check refreshes again.
            channel.put("last_update", "");
            resolver.update(FeedContract.ChannelTable.CONTENT_URI, channel, "_id=?", new String[] {"" + channelId});

            // The service gets the URL plus the channel id to file items under, and the subclass's
            // media setting.
            Intent serviceIntent = new Intent(this, RssService.class);
            serviceIntent.putExtra("URL", url);
            serviceIntent.putExtra("CHANNEL_ID", channelId);
            serviceIntent.putExtra("MEDIA_SUPPORT", isMediaSupported());
            serviceIntent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);

            startService(serviceIntent);
        }
        else {
        	// Service hasn't been started for this request - Unregister response receiver
			unregisterResponseReceiver();
        }
    }

    protected abstract String getFeedUrl();

    @Override
    public final void onItemShare(Cursor items, int position)
    {
        if (position < 0)
            return;

        // Allow user to choose target application, then send target URL
        Intent share = new Intent(android.content.Intent.ACTION_SEND);
        share.setType("text/plain");

        // Title and link come from the cursor row the adapter passed for this position.
        String title = items.getString(items.getColumnIndexOrThrow("title"));
        String url = items.getString(items.getColumnIndexOrThrow("link"));

        // A null title is shared as just the link; a non-empty one becomes a "title: " prefix,
        // e.g. "News" and link L give "News: L".
        if (title == null)
            title = "";
        else if (!title.equals(""))
            title = title + ": ";
        
        share.putExtra(Intent.EXTRA_TEXT, title + url);

        // Wrapped in a chooser so the user picks the target app each time.
        startActivity(Intent.createChooser(share, getString(R.string.share_using)));
    }

    protected abstract boolean isMediaSupported();

    protected abstract FeedListAdapter createAdapter();

    protected abstract String getAnalyticsType();

    protected abstract String getAnalyticsTitle();

    protected abstract void onRefreshFinished();

    @Override
    protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

    protected abstract void onBeforeRefresh();

    protected abstract Class<?> getDetailActivityClass();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	protected abstract Intent getUpIntent();

	/**
	 * Clearing the field after unregistering lets this be called from the receiver, refreshFeed
	 * and onPause in any order; later calls do nothing.
	 */
	protected final void unregisterResponseReceiver() {
		if (responseReceiver != null) {
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

    /**
     * With no menu yet, only the pending flag is set and onCreateOptionsMenu applies it.
     */
    protected final void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        }
        else {
            // Set pending flag if menu not created
            refreshPending = true;
        }
    }

    protected final void stopRefreshAnimation() {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        // Runs the subclass hook even when the menu does not exist, and onPause calls this too, so
        // the hook also runs on every pause.
        onRefreshFinished();

        // Unset pending flag
        refreshPending = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The view lookups rely on the layout being in place once super.onCreate returns.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        adapter = createAdapter();
        if (adapter != null) {
            recyclerView.setAdapter(adapter);
        }

        // Theme toolbar colours are applied when automatic background colour is off or theme
        // colours are in use.
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }

        // Read before the receiver and refreshFeed, since both compare broadcast and channel URLs
        // against it.
        feedUrl = getFeedUrl();

        registerStartReceiver();
        // Must come before initLoader, because onCreateLoader filters by channelId and refreshFeed
        // is what sets it.
        refreshFeed(false);

        // With an empty or null URL no loader starts and the list stays empty.
        if (feedUrl != null && !feedUrl.equals("")) {
            getSupportLoaderManager().initLoader(1, null, this);
        }

		AdBannerHelper.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
  
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {
              "_id",
              "title",
              "summary",
              "description",
              "content",
              "link",
              "media_link",
              "pubdate",
              "_data",
              "thumb"
        };
        
        // Only rows of this screen's channel are listed, in the provider's default order since no
        // sort is given.
        String selection = "channel_id = ?";
        String channelIdText = Long.toString(channelId);
        String[] selectionArgs = { channelIdText };
        
        return new CursorLoader(this, FeedContract.ItemTable.CONTENT_URI, projection, selection, selectionArgs, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		refreshItem = menu.findItem(R.id.refresh);

        // Replays a refresh start that arrived before the menu item existed.
        if (refreshPending)
            startRefreshAnimation();

		return super.onCreateOptionsMenu(menu);
	}
    
    @Override
	protected void onDestroy() {
    	super.onDestroy();
    }

    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        Cursor c = (Cursor)cursor;

        switch (loader.getId()) {
        case 1:
            // Only loader 1 exists here; swapping the new cursor refreshes the list.
            adapter.swapCursor(c);
            break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // The old cursor is released from the adapter when the loader resets.
        adapter.swapCursor(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
        case R.id.refresh:
            // The toolbar refresh forces a fetch regardless of the last update time.
            refreshFeed(true);
            break;

        default:
            handled = super.onOptionsItemSelected(item);
        }

		return handled;
	}

    @Override
	protected void onPause() {
		super.onPause();

        // Both receivers are dropped while paused, so broadcasts arriving then are missed and the
        // progress view is cleared below.
        if (startReceiver != null) {
            unregisterReceiver(startReceiver);
            startReceiver = null;
        }

        unregisterResponseReceiver();

        stopRefreshAnimation();

        // Stops RssService too, so a refresh under way when the screen leaves does not keep
        // running.
        stopService(new Intent(this, RssService.class));
    }

	@Override
	protected void onResume() {
		super.onResume();

        registerStartReceiver();

        // If last_update is still empty from an interrupted refresh, this call starts a new one.
        refreshFeed(false);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

    @Override
    protected void onToolbarColorsReady(int colorPrimary, int colorPrimaryDark) {
        // The list adapter takes the toolbar's primary colour once it is known.
        if (adapter != null) {
            adapter.setPrimaryColor(colorPrimary);
        }
    }
}
