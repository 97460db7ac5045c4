package com.mivorio.dev137436.app381591;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.request.Request;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/** The RSS reader's jobs, with stubs/www served from 127.0.0.1:8089 as the start serves it. */
@RunWith(RobolectricTestRunner.class)
public class RssReaderTest {
    static final String FEED = "http://127.0.0.1:8089/rss.xml";
    /** Bodies served in place of files, by path. */
    final Map<String, String> served = new HashMap<>();
    private HttpServer server;
    Application app;

    @Before
    public void serveStubs() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = serve(served);
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Serves stubs/www on 127.0.0.1:8089; a path in served answers its body instead, or 404 for null. */
    static HttpServer serve(Map<String, String> served) throws Exception {
        // The server is created unbound so binding can be retried below without building a new
        // server each time.
        HttpServer server = HttpServer.create();
        // Another run on this machine may hold the port for a while: wait for it.
        for (int tries = 0; ; tries++) {
            try {
                // Up to 600 retries 200 ms apart, about 120 seconds, before the BindException is
                // rethrown.
                server.bind(new InetSocketAddress("127.0.0.1", 8089), 0);
                break;
            } catch (java.net.BindException e) {
                if (tries == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = null;
            // An entry in served wins over the file on disk, whether it holds a body or null; a
            // path not in served falls back to stubs/www and otherwise gets 404.
            if (served.containsKey(path))
                body = served.get(path) == null ? null : served.get(path).getBytes(StandardCharsets.UTF_8);
            else if (Files.isRegularFile(Paths.get("stubs/www" + path)))
                body = Files.readAllBytes(Paths.get("stubs/www" + path));
            // A length of -1 sends a 404 with no body; a 200 sends the exact byte count.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null)
                    out.write(body);
            }
        });
        server.start();
        return server;
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls for at most 250 rounds of idle plus 20 ms sleep, about five seconds, so posted
        // loader and provider results can arrive; the final assert fails with "timed out".
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.call());
    }

    /** Does the host's part: runs each RssService start that the app asked for; returns how many. */
    int runRecordedServices(boolean deliver) {
        int count = 0;
        // Each recorded start must target RssService, and each runs in a freshly built service;
        // the count lets tests prove how many fetches a sequence of actions caused.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; count++) {
            assertEquals(RssService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildService(RssService.class, started).create().get().onHandleIntent(started);
        }
        // Passing false leaves the service's broadcasts queued on the main looper, so a test can
        // deliver them one task at a time.
        if (deliver)
            shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    Rss83270 openFromHome() {
        Activity000 home = Robolectric.buildActivity(Activity000.class).setup().get();
        // The reader is item 0 of the home list; the click only records the intent, which builds
        // the list activity.
        shadowOf((ListView) home.findViewById(R.id.list)).performItemClick(0);
        return Robolectric.buildActivity(Rss83270.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    /** The list, opened from home, once the feed has been fetched and its rows laid out. */
    RecyclerView openLoadedList() throws Exception {
        Rss83270 list = openFromHome();
        // Opening must cause exactly one fetch, and its results are delivered before the wait.
        assertEquals(1, runRecordedServices(true));
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        // Both counts are awaited: four adapter items alone does not mean the rows are laid out,
        // and row() needs their holders.
        waitFor(() -> recycler.getAdapter().getItemCount() == 4 && recycler.getChildCount() == 4);
        return recycler;
    }

    static View row(RecyclerView recycler, int position) {
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void openingTheListFetchesTheFeedAndListsItsItemsNewestFirst() throws Exception {
        RecyclerView recycler = openLoadedList();
        // The undated item is stamped with the time it was stored, so it comes first.
        String[] titles = { "Weekend weather: sun and showers", "Harbour lights festival opens",
                "Council approves new cycle lanes", "Library extends its opening hours" };
        for (int i = 0; i < 4; i++) {
            View row = row(recycler, i);
            assertEquals(titles[i], text(row, R.id.title));
            assertFalse(text(row, R.id.date).isEmpty());
            assertEquals(View.VISIBLE, row.findViewById(R.id.share).getVisibility());
        }
        // Row 1 has an image: the thumbnail is shown and carries the Glide request that loads it
        // as its tag; row 2 has none, so its thumbnail is gone.
        View thumb = row(recycler, 1).findViewById(R.id.thumb);
        assertEquals(View.VISIBLE, thumb.getVisibility());
        assertTrue(thumb.getTag() instanceof Request);
        assertEquals(View.GONE, row(recycler, 2).findViewById(R.id.thumb).getVisibility());

        // The fetch stores one channel keyed by the feed URL and stamps its last update, which is
        // what makes the next open skip fetching.
        try (Cursor channels = app.getContentResolver().query(FeedContract.ChannelTable.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, channels.getCount());
            channels.moveToFirst();
            assertEquals(FEED, channels.getString(channels.getColumnIndexOrThrow("link")));
            assertFalse(channels.getString(channels.getColumnIndexOrThrow("last_update")).isEmpty());
        }
        // A second open within five minutes finds the channel fresh and starts no fetch.
        openFromHome();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void menuAndPullRefreshShowASpinnerUntilTheFeedIsProcessed() throws Exception {
        RecyclerView recycler = openLoadedList();
        Rss83270 list = (Rss83270) recycler.getContext();
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.findViewById(R.id.swipe_container);

        // The second tap, made while the first refresh is still pending, starts no second fetch,
        // as the count of one shows.
        shadowOf(list).clickMenuItem(R.id.refresh);
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals(1, runRecordedServices(false));
        // FEED_STARTING turns the spinner on, the final FEED_PROCESSED turns it off.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertNotNull(refresh.getActionView());
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(refresh.getActionView());

        // setRefreshing does not call the refresh listener, so the listener is read from the
        // private field and called as a pull gesture would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is put on first, as a real pull leaves it, so the test can see the delivered
        // results turn it off.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        assertEquals(1, runRecordedServices(true));
        assertFalse(swipe.isRefreshing());
        assertNull(refresh.getActionView());
    }

    @Test
    public void aFailedFetchStillEndsTheRefreshSoTheNextOneRuns() throws Exception {
        // A null override makes the feed answer 404.
        served.put("/rss.xml", null);
        Rss83270 list = openFromHome();
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        MenuItem refresh = ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        assertEquals(1, runRecordedServices(true));
        // Even the failed fetch turns the spinner off and leaves the list empty.
        assertNull(refresh.getActionView());
        assertEquals(0, recycler.getAdapter().getItemCount());

        // A truncated document that cannot be parsed must also end the refresh, or the next tap
        // would start nothing.
        served.put("/rss.xml", "<rss><channel><item><title>cut off");
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals(1, runRecordedServices(true));
        assertNull(refresh.getActionView());

        // Removing the override serves the real file again, and this third refresh fills the list
        // with its four items.
        served.remove("/rss.xml");
        shadowOf(list).clickMenuItem(R.id.refresh);
        assertEquals(1, runRecordedServices(true));
        waitFor(() -> recycler.getAdapter().getItemCount() == 4);
    }

    @Test
    public void tappingAnItemOpensItsPageAndTheDetailSwipesSharesAndGoesUp() throws Exception {
        RecyclerView recycler = openLoadedList();
        Rss83270 list = (Rss83270) recycler.getContext();
        row(recycler, 1).performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(RSSClassicContentActivity.class.getName(), detailIntent.getComponent().getClassName());
        // The detail is told which row was tapped by the POSITION extra, 1 here.
        assertEquals(1, detailIntent.getIntExtra("POSITION", -1));

        RSSClassicContentActivity detail = Robolectric.buildActivity(RSSClassicContentActivity.class, detailIntent)
                .setup().get();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.pager);
        // The pager is ready once it has all four items and the page at position 1 has built its
        // view.
        waitFor(() -> pager.getAdapter().getCount() == 4 && shownPage(detail) != null);
        assertEquals(1, pager.getCurrentItem());
        View page = shownPage(detail);
        assertEquals("Harbour lights festival opens", text(page, R.id.title));
        assertFalse(text(page, R.id.date).isEmpty());
        ExtendedWebView web = (ExtendedWebView) page.findViewById(R.id.webview);
        // The item body is loaded into the web view as HTML data, so its markup stays in the
        // loaded string.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("<b>harbour lights</b>"));

        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Council approves new cycle lanes", text(shownPage(detail), R.id.title));
        shadowOf(detail).clickMenuItem(R.id.share);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the title, a colon and the item's link.
        assertEquals("Council approves new cycle lanes: " + FEED + "#cycle", share.getStringExtra(Intent.EXTRA_TEXT));
        // A change to the items reloads the pages and keeps the one being read; with no title it
        // shares its link alone.
        ContentValues untitled = new ContentValues();
        untitled.putNull("title");
        // Clearing the title through the provider notifies the detail, which reloads its pages.
        app.getContentResolver().update(FeedContract.ItemTable.CONTENT_URI, untitled, "link=?", new String[] {FEED + "#cycle"});
        waitFor(() -> shownPage(detail) != null && text(shownPage(detail), R.id.title).isEmpty());
        // The reload keeps the reader on page 2 rather than going back to the opening position.
        assertEquals(2, pager.getCurrentItem());
        shadowOf(detail).clickMenuItem(R.id.share);
        assertEquals(FEED + "#cycle", shadowOf(detail).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(detail).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(detail).getNextStartedActivity();
        assertEquals(Rss83270.class.getName(), up.getComponent().getClassName());
        // Going up starts the list with the HomeAsUp extra set to true.
        assertTrue(up.getBooleanExtra("HomeAsUp", false));
    }

    @Test
    public void theItemPageHandsItsParentTheScrollItConsumed() {
        final int[] consumed = new int[2];
        // The parent accepts every nested scroll and records only what the web view reports as
        // consumed and unconsumed.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
                consumed[0] = dyConsumed;
                consumed[1] = dyUnconsumed;
            }
        };
        ExtendedWebView web = new ExtendedWebView(app);
        parent.addView(web);
        // The view starts at 100 px down, so the upward drag that follows has content left to
        // scroll.
        web.scrollTo(0, 100);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        // The finger moves from y 500 to 470, a 30 px drag; the web view scrolls by all of it, so
        // the parent sees 30 consumed and 0 unconsumed.
        web.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 0, 470, 0));
        assertEquals(30, consumed[0]);
        assertEquals(0, consumed[1]);
    }

    /** The view of the page the pager shows, once built. */
    static View shownPage(RSSClassicContentActivity detail) {
        // The shown page is the fragment with the user-visible hint set; it returns null until
        // that fragment's view is built, so callers poll with waitFor.
        for (Fragment page : detail.getSupportFragmentManager().getFragments()) {
            if (page.getUserVisibleHint() && page.getView() != null)
                return page.getView();
        }
        return null;
    }

    @Test
    public void sharingARowOffersAChooserWithItsTitleAndLink() throws Exception {
        RecyclerView recycler = openLoadedList();
        row(recycler, 1).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf((Rss83270) recycler.getContext()).getNextStartedActivity();
        // Row sharing wraps the send intent in a chooser titled "Share using" rather than sending
        // it straight away.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share using", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbour lights festival opens: " + FEED + "#harbour", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void upFromTheListReturnsToTheHomeScreen() {
        Rss83270 list = openFromHome();
        shadowOf(list).clickMenuItem(android.R.id.home);
        // Up from the list starts the home activity and also finishes the list.
        assertEquals(Activity000.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }
}
