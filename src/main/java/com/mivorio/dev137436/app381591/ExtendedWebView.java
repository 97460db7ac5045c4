/*
 * Web view that adds a check for whether its content can still scroll horizontally in either
 * direction.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.util.AttributeSet;

public class ExtendedWebView extends NestedScrollWebView {


    public ExtendedWebView(Context context) {
        super(context);
    }

    public ExtendedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // Whether the content can scroll horizontally; a negative direction checks towards the start.
    public final boolean canScrollDirection(int direction) {
        int offset = computeHorizontalScrollOffset();
        int range = computeHorizontalScrollRange() - computeHorizontalScrollExtent();
        if (range == 0) return false;
        // E.g. range 1000 minus extent 400 gives 600, so at offset 0 a negative direction reports
        // false, and offset 599 already counts as the end.
        return direction < 0 ? offset > 0 : offset < range - 1;
    }
}
