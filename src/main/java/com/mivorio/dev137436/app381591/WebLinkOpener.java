/*
 * Static helpers for store and web links: two device checks read Build.MANUFACTURER and
 * Build.BRAND, two string helpers turn a details?id= sublink into store-specific forms, and two
 * openers fire ACTION_VIEW intents. Every intent gets FLAG_ACTIVITY_NEW_TASK, so a Context that is
 * not an Activity, such as the Application, can start it.
 */
package com.mivorio.dev137436.app381591;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/** Opens store and web links. */
public final class WebLinkOpener {
    private WebLinkOpener() {
    }

    public static boolean isAmazonMarket() {
        // The comparison ignores case, so any letter case of the manufacturer string matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isNookMarket() {
        // Either field matching is enough, and each comparison ignores case.
        return "BarnesAndNoble".equalsIgnoreCase(Build.MANUFACTURER) || "B&N".equalsIgnoreCase(Build.BRAND);
    }

    /** The Amazon path for a sublink such as details?id=pkg: android?p=pkg, or "" when none. */
    public static String getAmazonProductId(String sublink) {
        // Example: details?id=com.x&hl=en finds id= at index 8, the rest is com.x&hl=en, the cut
        // at & leaves com.x, and the result is android?p=com.x.
        int start = sublink.indexOf("id=");
        if (start < 0)
            return "";
        String id = sublink.substring(start + 3);
        int end = id.indexOf('&');
        if (end >= 0)
            id = id.substring(0, end);
        // An id= with nothing after it, or directly followed by &, gives "" just as a sublink
        // without id= does.
        return id.length() == 0 ? "" : "android?p=" + id;
    }

    /** The Nook store link for a sublink's app id, or null when it names none. */
    public static String getNookLink(Context context, String sublink) {
        String id = getAmazonProductId(sublink);
        // Reuses the path built above and strips its android?p= prefix again, so an empty id
        // yields null and any other id becomes the market details link for it; context is not
        // read.
        return id.length() == 0 ? null : "market://details?id=" + id.substring("android?p=".length());
    }

    /** Views the link, or the fallback when no app answers the link. */
    public static void openLink(Context context, String url, String fallbackUrl) {
        try {
            // Only the first start's ActivityNotFoundException is caught; when no app answers the
            // fallback either, that exception reaches the caller.
            context.startActivity(viewIntent(url));
        } catch (ActivityNotFoundException e) {
            context.startActivity(viewIntent(fallbackUrl));
        }
    }

    /** Views the link in a browser; ActivityNotFoundException reaches the caller. */
    public static void openInBrowser(Context context, String url) {
        context.startActivity(viewIntent(url));
    }

    private static Intent viewIntent(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
