package com.mivorio.dev137436.app381591;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Workarounds for nested scroll with WebView.
 */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {

    public static final String TAG = NestedScrollWebView.class.getSimpleName();
    /**
     * Y of the previous touch, corrected by how far the view itself moved in the window. Each
     * delta therefore measures finger motion only.
     */
    private int lastTouchY;
    /**
     * Total window offset gained during the current gesture. It is added to incoming events so
     * WebView sees coordinates as if the view had not moved.
     */
    private int nestedOffsetY;
    private NestedScrollingChildHelper childHelper;
    /**
     * Output arrays are reused on every move to avoid allocating. Index 1 holds the vertical
     * value.
     */
    private final int[] scrollOffset = new int[2];
    private final int[] scrollConsumed = new int[2];

    /**
     * Every constructor ends with initNestedScroll, so every inflation path gets a helper.
     */
    public NestedScrollWebView(Context context) {
        super(context);
        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initNestedScroll();
    }

    public NestedScrollWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initNestedScroll();
    }

    /**
     * The helper must exist before setNestedScrollingEnabled, which delegates to it.
     */
    private void initNestedScroll() {
        childHelper = new NestedScrollingChildHelper(this);
        setNestedScrollingEnabled(true);
    }

    /**
     * Dispatch a fling to a nested scrolling parent.
     * <p/>
     * <p>This method should be used to indicate that a nested scrolling child
     * has detected suitable conditions for a fling. Generally this means that
     * a touch scroll has ended with a fling velocity.</p>
     * <p/>
     * <p>If a nested scrolling child view would normally fling but it is at
     * the edge of its own content, it can use this method to delegate the
     * fling to its nested scrolling parent instead. The parent may optionally
     * consume the fling or observe a child fling.</p>
     *
     * @param velocityX X velocity in pixels per second
     * @param velocityY Y velocity in pixels per second
     * @param consumed  true if the child consumed the fling, false otherwise
     * @return true if the nested scrolling parent consumed or otherwise
     * reacted to the fling
     */
    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return childHelper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    /**
     * Dispatch a fling to a nested scrolling parent before it is processed by
     * this view.
     * <p/>
     * <p>Nested pre-fling events are to nested fling events what touch intercept
     * is to touch and what nested pre-scroll is to nested scroll. This dispatch
     * method should be called before this view processes its own fling event.
     * A nested scrolling parent view consume the fling event preemptively if its
     * child view is flung to a fast velocity before it has a chance to intercept
     * this event.</p>
     *
     * @param velocityX X velocity in pixels per second
     * @param velocityY Y velocity in pixels per second
     * @return true if a nested scrolling parent consumed the fling, false if
     * the event was allowed to proceed
     * @see #dispatchNestedFling(float, float, boolean)
     */
    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return childHelper.dispatchNestedPreFling(velocityX, velocityY);
    }

    /**
     * Dispatch one step of a nested scroll in progress before this view
     * processes the scroll. This allows a nested scrolling parent view to consume
     * some or all of the scroll operation before the child view's implementation
     * has the opportunity to act on it.
     * <p/>
     * <p>Nested pre-scroll is useful for elements embedded within a scrolling
     * layout, such as a pull-to-refresh layout. A container layout
     * that also implements nested scrolling behavior may consume some of the
     * pre-scroll delta- space before the touch slop threshold is met.</p>
     * <p/>
     * <p>Nested pre-scroll offers better performance for nested scrolling behavior
     * than starting a drag that inserts steps for nested scroll after the touch
     * slop is passed. Because the user is already scrolling this view when the
     * pre-scroll delta is applied, we know we're already dragging. In certain
     * cases this breaks alternate interactions such as diagonal dragging between
     * two views where the parent layout manages drag in X and the child manages
     * drag in Y.</p>
     *
     * @param dx         Horizontal scroll distance in pixels
     * @param dy         Vertical scroll distance in pixels
     * @param consumed   Output. The horizontal and vertical scroll distance consumed by descendants
     * @param offsetInWindow Output. If not null, the offset by which this view's on screen location
     *                   has changed as a result of the consumed distance.
     * @return True if the parent consumed some or all of the scroll delta
     * @see #dispatchNestedScroll(int, int, int, int, int[])
     */
    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    /**
     * Dispatch one step of a nested scroll in progress.
     * <p/>
     * <p>Implementations of views that support nested scrolling should call this
     * to report info about a scroll in progress to the current nested scrolling parent.
     * If a nested scroll is not currently in progress or nested scrolling is
     * not {@link #setNestedScrollingEnabled(boolean) enabled} for this view this method
     * does nothing.</p>
     * <p/>
     * <p>Compatible View implementations should also call
     * {@link #dispatchNestedPreScroll(int, int, int[], int[]) dispatchNestedPreScroll} before
     * consuming a component of the scroll event themselves.</p>
     *
     * @param dxConsumed     Horizontal distance in pixels consumed by this view during this scroll step
     * @param dyConsumed     Vertical distance in pixels consumed by this view during this scroll step
     * @param dxUnconsumed   Horizontal scroll distance in pixels not consumed by this view
     * @param dyUnconsumed   Vertical scroll distance in pixels not consumed by this view
     * @param offsetInWindow Optional. If not null, on return this will contain the offset
     *                       in local view coordinates of this view from before this operation
     *                       to after it completes. View implementations may use this to adjust
     *                       expected input coordinate tracking.
     * @return true if the event was dispatched, false if it could not be dispatched.
     * @see #dispatchNestedPreScroll(int, int, int[], int[])
     * @see NestedScrollingChild
     */
    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return childHelper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    /**
     * Whether this View currently has a nested scrolling parent. The presence of a nested
     * scrolling parent indicates that this view has initiated a nested scroll and it was accepted
     * by an ancestor view further up the view hierarchy.
     *
     * @return whether this view has a nested scrolling parent
     * @see #startNestedScroll(int)
     */
    @Override
    public boolean hasNestedScrollingParent() {
        // Only touch-type nested scrolls are queried, matching startNestedScroll and
        // stopNestedScroll.
        return childHelper.hasNestedScrollingParent(ViewCompat.TYPE_TOUCH);
    }

    /**
     * Return whether this view should participate in nested scrolling. When a view is set to use
     * nested scrolling it declares as part of a list item that it may participate in
     * cooperative scrolling with ancestors up the view hierarchy.
     *
     * @return true if this view indicates nested touch scrolling
     * @see #setNestedScrollingEnabled(boolean)
     */
    @Override
    public boolean isNestedScrollingEnabled() {
        return childHelper.isNestedScrollingEnabled();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean returnValue = false;

        final int action = event.getActionMasked();
        // The offset resets at the start of each gesture so the previous gesture's shift does not
        // carry over.
        if (action == MotionEvent.ACTION_DOWN) {
            nestedOffsetY = 0;
        }
        // eventY is read before the shift below, so deltas use the raw coordinate of this event.
        int eventY = (int) event.getY();
        // Shifts the original event by the accumulated offset. This is the event super receives
        // for DOWN, UP and CANCEL.
        event.offsetLocation(0, nestedOffsetY);
        // This copy, which carries the same offset, goes to WebView on ACTION_MOVE, shifted further
        // by this move's window offsets. Other actions pass the original event.
        MotionEvent trackedEvent = MotionEvent.obtain(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastTouchY = eventY;
                // Only the vertical axis takes part in nested scrolling.
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                returnValue = super.onTouchEvent(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive delta means the finger moved up. For example, last 500 and now 470
                // gives deltaY 30.
                int deltaY = lastTouchY - eventY;
                // Start with nested pre scrolling
                if (dispatchNestedPreScroll(0, deltaY, scrollConsumed, scrollOffset)) {
                    deltaY -= scrollConsumed[1];
                    // The copy is shifted by the view's own movement so WebView does not read that
                    // movement as finger travel.
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // Scroll WebView itself
                int oldY = getScrollY();
                // The view's movement is subtracted so the next delta is measured from where the
                // finger now is relative to the view.
                lastTouchY = eventY - scrollOffset[1];
                // Scrolling is clamped only at the top. For example, oldY 5 and deltaY -20 gives
                // newScrollY 0, dyConsumed -5 and dyUnconsumed -15, and the -15 goes to the
                // parent.
                int newScrollY = Math.max(0, oldY + deltaY);
                int dyConsumed = newScrollY - oldY;
                int dyUnconsumed = deltaY - dyConsumed;
                // Finish with nested scrolling
                if (dispatchNestedScroll(0, dyConsumed, 0, dyUnconsumed, scrollOffset)) {
                    // If the parent moved the view after scrolling, the last Y and the copy are
                    // corrected again by that offset.
                    lastTouchY -= scrollOffset[1];
                    trackedEvent.offsetLocation(0, scrollOffset[1]);
                    nestedOffsetY += scrollOffset[1];
                }
                // WebView performs the actual scroll from the adjusted copy. This method never
                // calls scrollTo itself.
                returnValue = super.onTouchEvent(trackedEvent);
                break;
            // Lifting, cancelling or any extra pointer ends the nested scroll. The next DOWN
            // starts a new one.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                returnValue = super.onTouchEvent(event);
                break;
        }
        trackedEvent.recycle();
        // Action codes not listed above never reach WebView and return false.
        return returnValue;
    }

    /**
     * Set whether this view should participate in nested scrolling. When a view is set to use
     * nested scrolling it declares as part of a list item that it may participate in
     * cooperative scrolling with ancestors up the view hierarchy.
     *
     * @param enabled true to use nested scrolling, false to prevent nested scrolling
     */
    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        childHelper.setNestedScrollingEnabled(enabled);
    }

    /**
     * Begin a nestable scroll operation along the given axes.
     *
     * @param axes Flags consisting of a combination of {@link ViewCompat#SCROLL_AXIS_HORIZONTAL}
     *             and/or {@link ViewCompat#SCROLL_AXIS_VERTICAL}.
     * @return true if a cooperative parent was found and nested scrolling has been enabled for
     * the current gesture
     * @see #dispatchNestedFling(float, float, boolean)
     * @see #dispatchNestedPreFling(float, float)
     * @see #dispatchNestedPreScroll(int, int, int[], int[])
     * @see #dispatchNestedScroll(int, int, int, int, int[])
     * @see #hasNestedScrollingParent()
     * @see #stopNestedScroll()
     */
    @Override
    public boolean startNestedScroll(int axes) {
        return childHelper.startNestedScroll(axes, ViewCompat.TYPE_TOUCH);
    }

    /**
     * Stop a nested scroll in progress.
     * <p/>
     * <p>Calling this method when a nested scroll is not currently in progress is harmless.</p>
     *
     * @see #startNestedScroll(int)
     */
    @Override
    public void stopNestedScroll() {
        childHelper.stopNestedScroll(ViewCompat.TYPE_TOUCH);
    }

}
