/*
 * A LinearLayout that reads an animation duration from its styled attributes, loads a fade
 * animation and holds a listener that hides the panel once an animation ends. Its SavedState type
 * stores a visibility value in a Parcel after the superclass state.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;
    /**
     * When an animation using this listener ends, the panel is set to GONE, so it stops taking
     * layout space rather than only turning invisible.
     */
    Animation.AnimationListener hideListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(GONE);
        }

        @Override
        public final void onAnimationStart(Animation animation) {
        }

        @Override
        public final void onAnimationRepeat(Animation animation) {
        }
    };

    public SlidingPanel(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        TypedArray array = context.obtainStyledAttributes(attributeSet, R.styleable.SlidingPanel, 0, 0);
        // Falls back to 300 when the animationDuration attribute is absent.
        duration = array.getInt(R.styleable.SlidingPanel_animationDuration, 300);
        array.recycle();

        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState {
        int visibility;

        private SavedState(Parcel parcel) {
            super(parcel);
            // Visibility is read after the base state, in the same order that writeToParcel writes
            // them, so the two methods must change together.
            visibility = parcel.readInt();
        }

        /**
         * Implementation of BaseSavedState.writeToParcel()
         */
        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Android rebuilds SavedState instances through this CREATOR field when state is restored
         * from a Parcel.
         */
        public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel parcel) {
                return new SavedState(parcel);
            }

            @Override
            public SavedState[] newArray(int i) {
                return new SavedState[i];
            }
        };
    }
}
