/*
 * Robolectric tests of the launcher screen: each builds Activity000 from the package's launch
 * intent and inspects its list view. They check the entries' titles and order, that a row click
 * starts the activity it names, that the store entry falls back to a web link when no app handles
 * market links, and that launching records analytics events through FlurryAgent.
 */
package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private ListView launchHomeList() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The cast requires Activity000 to be a MivorioActivity; setup runs its lifecycle through
        // resume.
        MivorioActivity home = (MivorioActivity) Robolectric.buildActivity(Activity000.class, launcher).setup().get();
        return (ListView) home.findViewById(R.id.list);
    }

    @Test
    public void launcherStartsHomeScreenListingFiveEntriesByTitle() {
        ListView list = launchHomeList();
        String[] expected = { "News", "Radio", "Podcasts", "More Apps", "Rate This App" };
        assertEquals(expected.length, list.getAdapter().getCount());
        // Items are compared as the title strings themselves, in the order listed.
        for (int i = 0; i < expected.length; i++)
            assertEquals(expected[i], list.getAdapter().getItem(i));
    }

    @Test
    public void tappingAnEntryStartsTheActivityItNames() {
        ListView list = launchHomeList();
        // Position 1 is Radio in the order checked above; the click's start is only recorded, so
        // the intent is read back.
        shadowOf(list).performItemClick(1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName() + ".Radio84292", started.getComponent().getClassName());
    }

    @Test
    public void marketEntryOpensStoreLinkElseWebFallback() throws Exception {
        ListView list = launchHomeList();
        // Before checkActivities is turned on, a startActivity is recorded whether or not any app
        // could answer it, so the market link itself is seen.
        shadowOf(list).performItemClick(4);
        assertEquals("market://details?id=com.mivorio.dev137436.app381591",
                shadowOf(app).getNextStartedActivity().getDataString());

        // No store app answers market://, a browser answers http.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("browser", "browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // The browser is registered for http with the DEFAULT category, which implicit
        // startActivity intents require.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(list).performItemClick(3);
        assertEquals("http://play.google.com/store/apps/developer?id=Mivorio",
                shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void startLogsAppLaunchAndHomePageView() {
        launchHomeList();
        String pkg = "package_name=com.mivorio.dev137436.app381591";
        // Events are matched by their string form, the name followed by the parameter map in
        // braces.
        assertTrue(FlurryAgent.events().contains("app_launch {" + pkg + "}"));
        assertTrue(FlurryAgent.events().contains("page_view {activity_type=home, " + pkg + "}"));
    }
}
