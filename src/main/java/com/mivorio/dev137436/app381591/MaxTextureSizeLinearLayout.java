package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Reads the canvas's maximum bitmap size on the first draw and stores it in MaxTextureSize, then
 * stops drawing.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout {

    /**
     * Constructor that is called when inflating a LinearLayout from XML. This is called
     * when a LinearLayout is being constructed from an XML file, supplying attributes
     * that were specified in the XML file.
     *
     * @param context The Context the LinearLayout is running in, through which it can
     *        access the current theme, resources, etc.
     * @param attrs The attributes of the XML tag that is inflating the view.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default. Clearing the flag lets onDraw run once so the
        // limits can be read.
        setWillNotDraw(false);
    }

    /**
     * Constructor that is called when inflating a view from XML with a default style.
     * This is called when a view is being constructed from an XML file, supplying
     * attributes that were specified in the XML file.
     *
     * @param context  The Context the view is running in, through which it can
     *                 access the current theme, resources, etc.
     * @param attrs    The attributes of the XML tag that is inflating the view.
     * @param defStyle An attribute in the current theme that contains a reference to a style resource
     *                 that supplies default values for the view. Can be 0 to not look for defaults.
     */
    public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    /**
     * Records the maximum bitmap size of a hardware-accelerated canvas, then turns
     * drawing off for this view.
     *
     * @param canvas the canvas on which the background will be drawn
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // These canvas calls need API 14. A software canvas leaves whatever values MaxTextureSize
        // already holds.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
            MaxTextureSize.width = canvas.getMaximumBitmapWidth();
            MaxTextureSize.height = canvas.getMaximumBitmapHeight();
        }
        // After this, later frames skip onDraw, so the measurement runs once per time the flag is
        // cleared.
        this.setWillNotDraw(true);
    }
}
