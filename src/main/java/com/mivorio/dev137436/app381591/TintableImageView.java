/*
 * An ImageView that tints its image with a color filter taken from a ColorStateList, set either
 * from the tint XML attribute or through setTint. The filter color follows the view's drawable
 * state, and drawableStateChanged reapplies it when the list is stateful.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.databinding.ObservableInt;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;

    /**
     * SRC_IN keeps the shape of the image and replaces its colors with the tint.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context) {
        // No attributes are read here, so the view has no tint until setTint is called.
        super(context);
    }

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
        try {
            if (context != null) {
                TintTypedArray array = TintTypedArray.obtainStyledAttributes(context, attrs, R.styleable.TintableImageView,
                                                                   defStyle, 0);

                // A tint given as a resource reference is resolved through AppCompatResources;
                // otherwise the attribute is read as an inline color. A missing resource is
                // swallowed and leaves the tint unset.
                int colorId = array.getResourceId(R.styleable.TintableImageView_tint, 0);
                if (colorId != 0)
                    tintList = AppCompatResources.getColorStateList(context, colorId);
                else
                    tintList = array.getColorStateList(R.styleable.TintableImageView_tint);

                array.recycle();
                applyTint();

            }
        } catch (Resources.NotFoundException e) {
        }
    }

    private void applyTint() {
        if (tintList != null) {
            // If the list has no color for the current state, 0 is used.
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
        }
    }

    public static void bindTint(TintableImageView view, ObservableInt colorValue) {
        // The int is wrapped in a single-color list, so this tint does not change with state.
        view.setTint(ColorStateList.valueOf(colorValue.get()), PorterDuff.Mode.SRC_IN);
    }

    public final void setTint(ColorStateList colorStateList, PorterDuff.Mode tintMode) {
        this.tintList = colorStateList;
        this.tintMode = tintMode;
        if (tintList != null) {
            super.setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
            invalidate();
        } else {
            // A null list removes any filter instead of leaving the previous tint in place.
            super.clearColorFilter();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (tintList != null && tintList.isStateful()) {
            applyTint();
        }
    }
}
