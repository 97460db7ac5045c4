package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    private Activity000 launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<Activity000> controller = Robolectric.buildActivity(Activity000.class, launcher).setup();
        return controller.get();
    }

    @Test
    public void launcherStartsHomeScreenListingFiveEntries() {
        Activity000 home = launch();
        ListView list = (ListView) home.findViewById(R.id.list);
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("News", list.getAdapter().getItem(0));
        assertEquals("Rate This App", list.getAdapter().getItem(4));
    }

    @Test
    public void marketEntryFiresMarketIntent() {
        Activity000 home = launch();
        ListView list = (ListView) home.findViewById(R.id.list);
        shadowOf(list).performItemClick(4);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertTrue(next.getDataString().startsWith("market://details?id="));
    }
}
