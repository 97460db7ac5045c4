/*
 * Detail screen that pages through a channel's items, one RSSContentFragment per row of the shared
 * cursor. Each fragment gets the item's title, link, the first non-empty body text and a relative
 * publication date label. The options menu depends on whether links open in the app and whether
 * the current page's item has a link.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

	public final class ClassicPagerAdapter extends CursorPagerAdapter {
		public ClassicPagerAdapter(Context context, FragmentManager fragmentManager) {
			super(context, fragmentManager);
		}

		@Override
		public final Fragment createFragment(Cursor items) {
			String title = items.getString(items.getColumnIndexOrThrow("title"));
			String url = items.getString(items.getColumnIndexOrThrow("link"));
			String content = RSSClassicContentActivity.getContentText(items);
			String dateText = "";
			String strDate = items.getString(items.getColumnIndexOrThrow("pubdate"));
			
			if (strDate != null && !strDate.equals("")) {
				// An unparseable or missing pubdate gives an empty date label rather than failing.
				Date date = DateParser.parse(strDate);
				Date now = new Date();
				dateText = (date != null ? DateParser.formatRelative(date, now) : "");
			}

			return RSSContentFragment.newInstance(title, url, content, dateText, openLinkInApp);
		}
	}

	public RSSClassicContentActivity() {
		super();
	}

	@Override
	protected final CursorPagerAdapter createPagerAdapter() {
		return new ClassicPagerAdapter(this, this.getSupportFragmentManager());
	}

	@Override
	protected final ViewPager createPager() {
		// The pager must be a WebViewPager in the rss_details_main layout set by setContentView.
		return (WebViewPager)findViewById(R.id.pager);
	}

	@Override
	protected final int getMenuResId() {
        String url = "";
        Cursor cursor = pagerAdapter.getCursor();

        if (cursor != null) {
            if (pager != null) {
                // Moves the shared cursor to the visible page before reading its link.
                cursor.moveToPosition(pager.getCurrentItem());

                url = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            }
        }

        int menuResId;

        // With openLinkInApp false the no-refresh menu is always chosen, whatever the link.
        if (!openLinkInApp || url.equals(""))
            menuResId = R.menu.rss_content_options_menu_no_refresh;
        else
            menuResId = R.menu.rss_content_options_menu;

        return menuResId;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray() {
        // Returns an empty array.
        return new String[] {
        };
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.rss_details_main);
	}
}
