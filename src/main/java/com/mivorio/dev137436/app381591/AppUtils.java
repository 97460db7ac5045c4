/*
 * Looks up a title for a home-list entry by its index in activity_000_titles. An index that has no
 * title falls back to the app's label, taken from the manifest or from app_name.
 */
package com.mivorio.dev137436.app381591;

import android.content.Context;

import java.util.Arrays;

/** The app's and its screens' titles. */
public final class AppUtils {
    private AppUtils() {
    }

    /** The title of the home screen entry at index; -1 is the calling activity's own entry. */
    public static String getActivityTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        if (index == -1) {
            String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
            // Cuts the package name and its dot from the activity's class name. For example, class
            // com.mivorio.dev137436.app381591.X in that package gives "X", which is the form the
            // classes array uses.
            String name = context.getClass().getName().substring(context.getPackageName().length() + 1);
            index = Arrays.asList(classes).indexOf(name);
        }
        // An index that was not found (indexOf gives -1) or that lies past the end of the titles
        // array falls back to the app label.
        return index >= 0 && index < titles.length ? titles[index] : getAppTitle(context, getNameResId(context));
    }

    public static int getNameResId(Context context) {
        // labelRes is 0 when the manifest label is not a resource, so R.string.app_name is used in
        // that case.
        return context.getApplicationInfo().labelRes != 0 ? context.getApplicationInfo().labelRes : R.string.app_name;
    }

    public static String getAppTitle(Context context, int nameResId) {
        // A nameResId of zero or less is replaced by getNameResId.
        return context.getString(nameResId > 0 ? nameResId : getNameResId(context));
    }
}
