/*
 * Fills one list row from the cursor's current row, reading the title, pubdate and thumb columns
 * by name. FeedListAdapter calls it after moving the cursor to the row.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.Date;

/** Binds a feed item's row: its title, its date relative to now and its thumbnail. */
public class FeedItemBindingUtils extends ItemBindingUtils {

    public void bindItem(Context context, Cursor items, TextView title, TextView date, ImageView thumb,
                         boolean showMedia) {
        // A cursor that lacks any of these columns throws IllegalArgumentException.
        title.setText(items.getString(items.getColumnIndexOrThrow("title")));
        Date published = DateParser.parse(items.getString(items.getColumnIndexOrThrow("pubdate")));
        // A missing or unparseable date sets empty text, so a recycled row never shows the
        // previous item's date.
        date.setText(published == null ? "" : DateParser.formatRelative(published, new Date()));

        String thumbUrl = items.getString(items.getColumnIndexOrThrow("thumb"));
        if (showMedia && thumbUrl != null && !thumbUrl.equals("")) {
            thumb.setVisibility(View.VISIBLE);
            Glide.with(context).load(thumbUrl).centerCrop().into(thumb);
        } else {
            // Clearing the Glide request matters for recycled rows: a load still pending for the
            // row's earlier item would otherwise fill the hidden view.
            Glide.clear(thumb);
            thumb.setVisibility(View.GONE);
        }
    }
}
