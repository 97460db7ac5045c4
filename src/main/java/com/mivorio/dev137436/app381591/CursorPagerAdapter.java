/*
 * Backs a ViewPager with one fragment per cursor row. getCount follows the current cursor, and
 * getItem moves the cursor to the page's row before passing it to createFragment. swapCursor
 * replaces the data and, through getItemPosition, makes every page rebuild.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/** One page per row of a cursor; the subclass builds each page's fragment from its row. */
public abstract class CursorPagerAdapter extends FragmentStatePagerAdapter {
    private Cursor cursor;

    public CursorPagerAdapter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    /** Builds the page of the row the cursor stands on. */
    public abstract Fragment createFragment(Cursor items);

    public Cursor getCursor() {
        return cursor;
    }

    /** Shows the pages of the new cursor and returns the old one, which the caller closes. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    @Override
    public int getCount() {
        // A null cursor, before the first swap, shows no pages.
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public Fragment getItem(int position) {
        // createFragment must copy what it needs from this row at once, because the same cursor is
        // moved again for the next page that is built.
        cursor.moveToPosition(position);
        return createFragment(cursor);
    }

    @Override
    public int getItemPosition(Object object) {
        // New rows may stand at any page, so every page is built again.
        return POSITION_NONE;
    }
}
