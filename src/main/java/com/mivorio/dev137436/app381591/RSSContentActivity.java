/*
 * Base for detail screens that page through one channel's items in a ViewPager. onCreate reads the
 * extras the list screen sends (start position, channel id, title, link mode, ad flags, up
 * intent), builds the pager and adapter from subclass hooks, and starts loader 1. Every finished
 * load swaps the cursor into the adapter and moves to startPosition, which onPageSelected keeps
 * current. The options menu adds a share item for the visible page and sends Home to the supplied
 * up intent.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
                                         implements LoaderManager.LoaderCallbacks, ViewPager.OnPageChangeListener {
    protected ViewPager pager;
    protected CursorPagerAdapter pagerAdapter;

	/**
	 * Shown as the toolbar title and reported to analytics; never left null after onCreate.
	 */
	String feedTitle = "";
    boolean openLinkInApp = false;

    private Intent upIntent;

    private boolean suppressAds;
    private boolean suppressAdMob;

    int unusedIndex = -1;
    /**
     * Without extras this stays 0; with extras but no CHANNELID it becomes -1.
     */
    private long channelId = 0;
    /**
     * Page to show after each load; -1 only when no extras arrived.
     */
    private int startPosition = -1;
    private boolean onlyShowFeedItems = false;

    /**
     * Returns the first of content, description and summary that is non-empty, else ""; e.g.
     * content empty, description null and summary "S" gives "S".
     */
    protected static String getContentText(Cursor items) {
        String content = items.getString(items.getColumnIndexOrThrow("content"));

        if (content == null || content.equals(""))
            content = items.getString(items.getColumnIndexOrThrow("description"));

        if (content == null || content.equals(""))
            content = items.getString(items.getColumnIndexOrThrow("summary"));

        if (content == null)
            content = "";

        return content;
    }

    protected abstract CursorPagerAdapter createPagerAdapter();
    protected abstract ViewPager createPager();
    protected abstract int getMenuResId();

    @Override
    protected String getActivityTitleForAnalytics() {
		return feedTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onClick(View v) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if(extras != null) {
		    // Missing POSITION inside a present bundle falls back to page 0.
		    startPosition = extras.getInt("POSITION", 0);
		    channelId = extras.getLong("CHANNELID", -1);
			feedTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
	        openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
	        suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
	        suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
	        upIntent = extras.getParcelable("UP_INTENT");
	        onlyShowFeedItems = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);        
		}

		if (feedTitle == null)
			feedTitle = "";
        
        setToolbarTitle(feedTitle);

        pager = createPager();
        // Keeps two pages on each side of the current one alive.
        pager.setOffscreenPageLimit(2);

        pagerAdapter = createPagerAdapter();

        pager.setAdapter(pagerAdapter);
        pager.setOnPageChangeListener(this);

        // Loader id 1 is the only one onLoadFinished handles.
        getSupportLoaderManager().initLoader(1, null, this);

        // Load ad only if the need to suppress ads wasn't specifically provided
        if (suppressAds == false) {
            AdBannerHelper.loadBanner(this,
            		(LinearLayout)findViewById(R.id.contentAdLayout),
            		AdSettings.AdPlacement.CONTENT,
            		suppressAdMob);
        }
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

        String selection = "channel_id = ?";
        String channelIdText = Long.toString(channelId);
        String[] selectionArgs = { channelIdText };
        
        // With the flag on and a stored date under this channel's id text, e.g. key "7" for
        // channel 7, only items whose last_update is at or after that date are listed.
        if (onlyShowFeedItems) {
            SharedPreferences prefs = getSharedPreferences("com.mivorio.dev137436.app381591.RssRefreshDates", Context.MODE_PRIVATE);
            
            String lastUpdate = null;
            
        	if (prefs != null) {
        		lastUpdate = prefs.getString(channelIdText, null);
        	}
        	
        	if (lastUpdate != null) {
        	    selection += " AND last_update >= ?";
				selectionArgs = new String[] { channelIdText, lastUpdate };
			}
        }

	    return new CursorLoader(this, FeedContract.ItemTable.CONTENT_URI, projection, selection, selectionArgs, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(getMenuResId(), menu);

		// Added in code after inflating, so whichever menu resource the subclass picks gets the
		// share action.
		MenuItem menuItem = menu.add(0, R.id.share, 0, R.string.options_menu_share);
	    if (menuItem != null) {
	    	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        if (menuItem != null) {
	        	menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	        	menuItem.setIcon(R.drawable.ic_share_black_24dp);
	        }
	    }
	    
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onLoadFinished(Loader loader, Object cursor) {
        Cursor c = (Cursor)cursor;

        switch (loader.getId()) {
        case 1:
        	if (pagerAdapter != null)
        		pagerAdapter.swapCursor(c);

        	// Every load, including reloads after data changes, jumps back to the saved page, so
        	// the user stays on the item they were viewing.
        	if (pager != null)
        		pager.setCurrentItem(startPosition, false);
            break;
        }

    }

	@Override
    public void onLoaderReset(Loader loader) {
        pagerAdapter.swapCursor(null);
    }

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	/**
	 * The page shown is kept as the position that the next cursor from the loader opens at.
	 */
	@Override
	public final void onPageSelected(int position) {
		// Saved so a reload restores this page instead of the one opened first.
		startPosition = position;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		
		switch (item.getItemId()) {
		case android.R.id.home:
		    // Home starts the intent supplied by the list screen when one arrived; otherwise the
		    // superclass handles it.
		    if (upIntent != null) {
		        SafeActivityStarter.start(this, upIntent);
		        handled = true;
			}
		    else {
		        handled = super.onOptionsItemSelected(item);
		    }
		    break;

		case R.id.share: {
            int current = pager.getCurrentItem();
            String title = "";
            String url = "";
            Intent share = null;
            Cursor cursor = pagerAdapter.getCursor();

            // Sharing needs a non-empty cursor; otherwise share stays null and the item is still
            // reported as handled.
            if (current >= 0 && cursor != null && cursor.getCount() > 0) {
                cursor.moveToPosition(current);
                title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
                url = cursor.getString(cursor.getColumnIndexOrThrow("link"));

                share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");

                // Same text format as the list screen: "title: link", or just the link when the
                // title is null or empty.
                if (title == null)
                    title = "";
                else if (!title.equals(""))
                    title += ": ";
                
                share.putExtra(Intent.EXTRA_TEXT, title + url);
            }

            // Started directly without a chooser, unlike the list screen's share.
            if (share != null)
                startActivity(share);
			handled = true;
			break;
		}

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}

		return handled;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
