/*
 * Adds dividers and edge spacing between the items of a linear RecyclerView. getItemOffsets
 * reserves room for each item: spacing before one leading item and after the last item, plus
 * padding and the divider's thickness before items whose view holder asks for a divider. onDraw
 * then paints the themed divider at the leading edge of those same children. Both callbacks use
 * shouldDrawDivider, so the reserved gap and the drawn divider stay in step. The orientation
 * chosen in the constructor decides whether insets and dividers run vertically or horizontally.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {
    public interface DividerAware {
        boolean isDividerEnabled(); 
    }
     
    private Drawable divider;
    private int orientation;
    private int padding;
    private boolean includeFirst;
    private boolean showDefault; 
    private int spacing; 

    public SelectiveDividerItemDecoration(Context context, AttributeSet attributeSet, int orientation) {
        // The divider comes from the theme's listDivider attribute, and the array is recycled as
        // soon as it has been read.
        final TypedArray array = context.obtainStyledAttributes(attributeSet, new int[]{android.R.attr.listDivider});
        divider = array.getDrawable(0);
        array.recycle();
        // Only the two LinearLayoutManager orientations are accepted, because both callbacks
        // branch on exactly these values.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation; 
        this.includeFirst = true; 
        this.padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        spacing = padding; 
    }
    
    /**
     * Holders that implement DividerAware decide for themselves; any other holder falls back to
     * showDefault, which is false as declared.
     */
    private boolean shouldDrawDivider(View view, RecyclerView parent) { 
        RecyclerView.ViewHolder viewHolder = parent.getChildViewHolder(view); 
        if (viewHolder instanceof  DividerAware) { 
            return ((DividerAware) viewHolder).isDividerEnabled();
        } else {
            return showDefault; 
        }
    } 
     
     
    @Override 
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildLayoutPosition(view);
        int top = 0;
        int bottom = 0; 
        int itemCount = parent.getAdapter().getItemCount(); 
        // With includeFirst set, position 1 rather than 0 gets the leading spacing, and because of
        // the else, a list whose last item is that same position gets only the top spacing.
        // Example with includeFirst and five items: position 1 gets top = spacing, position 4 gets
        // bottom = spacing, and positions 0, 2 and 3 get neither.
        if (itemPosition == (includeFirst ? 1 : 0)) {
            top = spacing; 
        } else if (itemPosition == parent.getAdapter().getItemCount() - 1) {
            bottom = spacing; 
        } 
        if (itemPosition > 0 && shouldDrawDivider(view, parent)) {
            // The leading inset is top spacing plus padding plus divider thickness. With padding
            // and spacing both 16 px and a 2 px divider, position 1 gets 34 px. Position 0 never
            // takes this branch.
            int padding = top + this.padding;
            if (orientation == LinearLayoutManager.VERTICAL) { 
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                outRect.set(0, padding + divider.getIntrinsicHeight(), 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(padding + divider.getIntrinsicWidth(), 0, bottom, 0);
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, top, 0, bottom);
            } else { 
                outRect.set(top, 0, bottom, 0);
            }
        }
    } 
 
    @Override 
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            int parentLeft = parent.getPaddingLeft();
            int parentRight = parent.getWidth() - parent.getPaddingRight();
            int childCount = parent.getChildCount();
            final int height = divider.getIntrinsicHeight();
            // Starting at 1 skips the first attached child, counted by on-screen index and not by
            // adapter position.
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Adding 0.5 before truncating rounds a non-negative translation to the
                    // nearest pixel, so the divider follows items while they animate.
                    int translationY = (int) (child.getTranslationY() + 0.5f);
                    int top = child.getTop() - layoutParams.topMargin + translationY;
                    int bottom = top + height;
                    divider.setBounds(parentLeft, top, parentRight, bottom);
                    divider.draw(c);
                }
            }
        } else {
            int parentTop = parent.getPaddingTop();
            int parentBottom = parent.getHeight() - parent.getPaddingBottom();
            int childCount = parent.getChildCount();
            final int width = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) child.getLayoutParams();
                    int translationX = (int) (child.getTranslationX() + 0.5f);
                    int left = child.getLeft() - layoutParams.leftMargin + translationX;
                    int right = left + width;
                    divider.setBounds(left, parentTop, right, parentBottom);
                    divider.draw(c);
                }
            }
        }
    }
}
