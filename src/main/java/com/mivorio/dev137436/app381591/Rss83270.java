/*
 * An RSS list screen that supplies fixed settings to RSSActivityBase through overrides: feed URL
 * and title from string resources, the detail activity, analytics labels and an adapter with media
 * enabled. Swipe-to-refresh is wired in onCreate, where the gesture calls refreshFeed(true), and
 * the onBeforeRefresh and onRefreshFinished hooks show and hide the spinner.
 */
package com.mivorio.dev137436.app381591;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;

public class Rss83270 extends RSSActivityBase {
	
	/**
	 * Static and created lazily, so one instance is shared by every instance of this activity.
	 */
	private static FeedItemBindingUtils itemBindingUtils;
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	
	private boolean mediaEnabled = true;
	private SwipeRefreshLayout swipeRefresh;
	/**
	 * Package-private and not final, so other code in the package can change what getOpenMode
	 * returns.
	 */
	int openMode = RSSActivityBase.OpenMode.DEFAULT;

	@Override
	protected final int getOpenMode() {
		return openMode;
	}
	@Override
	protected final  String getFeedUrl() {
		return getString( R.string.Rss83270_rss_feed_url );
	}
	@Override
	protected final boolean isMediaSupported() {
		// Media support and the adapter's flag both follow mediaEnabled, which is always true
		// here.
		return mediaEnabled;
	};
	@Override
	protected final FeedListAdapter createAdapter() {
		// The activity is passed in three roles, along with the same media flag that
		// isMediaSupported returns.
		return new FeedListAdapter( this, this, this, mediaEnabled, "16:9" );
	}
	@Override
	protected final  String getAnalyticsType() {
		return "RSS";
	}
	@Override
	protected final  String getAnalyticsTitle() {
		return getString( R.string.Rss83270_activity_title );
	}
	@Override
	protected final  void onRefreshFinished() {
		// The layout may lack the swipe container, so every use of it checks for null.
		if ( swipeRefresh != null ) {
			swipeRefresh.setRefreshing( false );
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	};

	@Override
	public  ItemBindingUtils getItemBindingUtils() {
		// Created on first request and then reused for the life of the process.
		if ( itemBindingUtils == null ) {
			itemBindingUtils = new FeedItemBindingUtils();
		}
		return itemBindingUtils;
	}
	@Override
	public  String[] getParentClassNamesArray() {
		return getResources().getStringArray( R.array.activity_000_classes );
	}
	
	@Override
	protected final  void onBeforeRefresh() {
		if ( swipeRefresh != null ) {
			swipeRefresh.setRefreshing( true );
		}
	}
	
	@Override
	protected final  Class<?> getDetailActivityClass() {
		return RSSClassicContentActivity.class;
	}
	
	@Override
	protected  boolean isParentReachable() {
		return parentChecker.isReachable( this, "material" );
	}
	
	@Override
	protected final  Intent getUpIntent() {
		// Targets this same activity, and CLEAR_TOP brings an existing instance forward rather
		// than stacking a new one; "HomeAsUp" marks the launch as up navigation.
		final Intent upIntent = new Intent( this, Rss83270.class );
		upIntent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
		upIntent.putExtra( "HomeAsUp", true );
		return upIntent;
	}

	@Override
	protected void setContentView() {
		setContentView( R.layout.rss_main );
	}
	
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setToolbarTitle( R.string.Rss83270_activity_title );
		// Can be null if the layout has no view with this id, in which case refresh runs only
		// through other paths.
		swipeRefresh = (SwipeRefreshLayout) findViewById( R.id.swipe_container );
		if ( swipeRefresh != null ) {
			swipeRefresh.setOnRefreshListener( new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public final void onRefresh() {
					// Called when the user swipes down on the list.
					refreshFeed( true );
				}
			} );
		}
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		// Inflated before calling super, so the superclass sees and can adjust these items, and
		// its return value decides whether the menu is shown.
		getMenuInflater().inflate( R.menu.rss_list_options_menu, menu );
		return super.onCreateOptionsMenu( menu );
	}
	
	@Override
	public void onSaveInstanceState( Bundle outState ) {
		super.onSaveInstanceState( outState );
	}
	
	@Override
	protected void onRestoreInstanceState( Bundle savedInstanceState ) {
		super.onRestoreInstanceState( savedInstanceState );
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
}
