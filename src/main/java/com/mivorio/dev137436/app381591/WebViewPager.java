/*
 * A ViewPager that lets an ExtendedWebView decide whether a horizontal drag belongs to it before
 * the pager swipes.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {
    public WebViewPager(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    protected final boolean canScroll(View view, boolean checkV, int dx, int x, int y) {
        if (view instanceof ExtendedWebView) {
            // The sign of dx is flipped for canScrollDirection, and a true result makes the pager
            // leave the drag to the web view.
            return ((ExtendedWebView)view).canScrollDirection(-dx);
        } else {
            return super.canScroll(view, checkV, dx, x, y);
        }
    }
}
