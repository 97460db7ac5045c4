/*
 * Runnable that, when run, starts a stored animation on a view, holding the view only weakly so a
 * pending task does not keep it alive.
 */
package com.mivorio.dev137436.app381591;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final WeakReference<View> viewRef;
    private final Animation animation;

    public AnimationStarter(View view, Animation animation) {
        this.viewRef = new WeakReference<>(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        View view = this.viewRef.get();
        Animation animation = this.animation;
        // Returns quietly if the view was collected or no animation was supplied.
        if (view == null || animation == null) return;
        // GONE views are not animated, while INVISIBLE ones still are.
        if (view.getVisibility() != View.GONE) {
            view.startAnimation(animation);
        }
    }
}
