/*
 * Looks up colours in themes. getThemeColors returns a two-entry array, the primary colour first
 * and the text colour second, which getTextColor and getContrastingColor read by index.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/** Reads colours from themes. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that a theme attribute names, 0 when the theme has none. */
    public static int resolveThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing true resolves references, so an attribute that points at another attribute
        // yields the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** colorPrimary and the primary text colour of a theme, -1 where absent. */
    public static int[] getThemeColors(Context context, int themeResId) {
        TypedArray array = context.obtainStyledAttributes(themeResId, new int[] {
                android.support.v7.appcompat.R.attr.colorPrimary, android.R.attr.textColorPrimary });
        // Both colours are read before recycle, which gives the TypedArray back once it is no
        // longer used.
        int[] colors = new int[] { array.getColor(0, -1), array.getColor(1, -1) };
        array.recycle();
        return colors;
    }

    public static int getTextColor(int[] themeColors) {
        return themeColors[1];
    }

    /** The theme's text colour, or black or white, whichever stands out against the colour. */
    public static int getContrastingColor(int[] themeColors, int color) {
        if (themeColors[1] != -1)
            return themeColors[1];
        // Perceived brightness on a scale from 0 to 1. Pure red, for example, gives 0.299, which
        // is below 0.5, so white is chosen.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
