/*
 * Drives a RecyclerView from a cursor it never closes: swapCursor hands the old cursor back to the
 * caller. Each row is inflated with its thumbnail height derived from the layout width and the
 * aspect ratio, and tap handlers are attached once per holder. Binding uses the activity's
 * FeedItemBindingUtils when it supplies one, or else a local instance. Both handlers read the
 * holder's current position at tap time, move the shared cursor there and pass the cursor on, so
 * listeners must read the row before the cursor moves again.
 */
package com.mivorio.dev137436.app381591;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a feed list, one per item of the cursor: title, date, thumbnail and a share
 * control. A tap and a share hand the listeners the cursor moved to the row.
 */
public class FeedListAdapter extends RecyclerView.Adapter<FeedListAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor items, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor items, int position);
    }

    /**
     * Serves as the Context for Glide loads and as the source of the binding helper.
     */
    private final MivorioActivity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean showMedia;
    /** Height over width of a thumbnail, from a ratio such as "16:9". */
    private final float thumbRatio;
    private final FeedItemBindingUtils binding;
    private Cursor cursor;
    private int primaryColor;

    public FeedListAdapter(MivorioActivity activity, ItemClickListener clickListener, ItemShareListener shareListener,
                           boolean showMedia, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showMedia = showMedia;
        // Example: "16:9" splits into 16 and 9, giving 9 / 16 = 0.5625. Text without a colon
        // throws ArrayIndexOutOfBoundsException, and a non-number throws NumberFormatException.
        String[] sides = aspectRatio.split(":");
        this.thumbRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
        ItemBindingUtils utils = activity.getItemBindingUtils();
        // Any other binding type, or null from the activity, falls back to a plain
        // FeedItemBindingUtils.
        this.binding = utils instanceof FeedItemBindingUtils ? (FeedItemBindingUtils) utils : new FeedItemBindingUtils();
    }

    /** Shows the rows of the new cursor and returns the old one, which the caller closes. */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor old = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        return old;
    }

    public void setPrimaryColor(int color) {
        // Changing the colour rebinds every row, because onBindViewHolder is where the colour is
        // applied.
        primaryColor = color;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.rss_list_item, parent, false);
        final ViewHolder holder = new ViewHolder(row);
        ViewGroup.LayoutParams params = holder.thumb.getLayoutParams();
        // Uses the width set in the row layout. For example, a 320 px width with ratio 0.5625
        // gives round(180.0) = 180 px of height.
        params.height = Math.round(params.width * thumbRatio);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time instead of being captured here, because the
                // holder is reused for other rows. It is -1 when the holder has no current adapter
                // position, and the check skips such taps.
                int position = holder.getAdapterPosition();
                if (position >= 0 && cursor != null && cursor.moveToPosition(position))
                    clickListener.onItemClick(cursor, position);
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position >= 0 && cursor != null && cursor.moveToPosition(position))
                    shareListener.onItemShare(cursor, position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The cursor must stand on this row first, because bindItem reads whatever row the cursor
        // currently points to.
        if (!cursor.moveToPosition(position))
            return;
        // primaryColor is 0 until setPrimaryColor is called, and the check below skips that value
        // the same way it skips -1.
        binding.bindItem(activity, cursor, holder.title, holder.date, holder.thumb, showMedia);
        // The theme's primary colour marks the titles; -1 is a theme without one.
        if (primaryColor != 0 && primaryColor != -1)
            holder.title.setTextColor(primaryColor);
    }

    /**
     * Finds the row's views once per inflation, so binding does not search the view tree each
     * time.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;
        final ImageView thumb;
        final ImageButton share;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.title);
            date = (TextView) row.findViewById(R.id.date);
            thumb = (ImageView) row.findViewById(R.id.thumb);
            share = (ImageButton) row.findViewById(R.id.share);
        }
    }
}
