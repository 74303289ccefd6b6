/*
 * Static helpers that drive the app from Robolectric tests. They start the stub server on the port
 * of the app's server URL, insert feed items through the data store, and fake a pull gesture. They
 * also run the main looper while background loads finish. The list helpers read the adapter's
 * items and skip null rows. menu walks the latest dialog's view tree to read its rows and click
 * one.
 */
package app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.effortlessenglishpodcast.androidapp.R;

import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import app.feed.ui.FeedArticleListFragment;
import stubs.server.StubServer;

/**
 * What the test classes and the launcher share: the stub server, stored items, a pull, waiting on
 * the main looper, the list's titles and item menu.
 */
public final class Fixtures {
    /**
     * Counts stored items across calls; each pubDate is one minute later than the one before, so
     * the last stored item sorts first in newest-first lists.
     */
    private static int stored;

    private Fixtures() {
    }

    /** Starts the stub server at the configured address (ServerUrl). */
    public static void startServer(ApplicationContext app) {
        try {
            // Only the port is taken from the URL, so the tests reach the stub through
            // getServerUrl.
            StubServer.start(Uri.parse(app.getServerUrl()).getPort());
        } catch (IllegalStateException busy) {
            // the port is already served, by the stub server of another test sandbox in this run
        }
    }

    /** Stores an item of the feed, newer than any stored before it; returns its id. */
    public static long store(ApplicationContext app, long feedId, String title, boolean read, boolean star, String enclosure) {
        FeedItem item = new FeedItem();
        for (Feed feed : app.dataStore.getFeeds()) {
            // A feedId that matches no stored feed leaves the item without a feed.
            if (feed.getFeedId() == feedId) item.setFeed(feed);
        }
        item.setTitle(title);
        item.setGuid(title);
        item.setLink("http://localhost/" + title);
        // Example: the first call gets now, the third gets now plus two minutes.
        item.setPubDate(new Date(System.currentTimeMillis() + 60000L * stored++));
        item.setIsRead(read);
        item.setIsStar(star);
        item.setEnclosureLink(enclosure);
        return app.dataStore.insertFeedItem(item);
    }

    /**
     * Drags a finger down over the pull-to-refresh layout, as a user's pull; returns whether it took
     * the pull. Robolectric steps the spinner's animation but never calls its onAnimationEnd, which
     * tells the listener, so that one call is made here.
     */
    public static boolean pull(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        long now = SystemClock.uptimeMillis();
        // Nine events at x = 100: a down at y = 50, moves at 100 to 400, and an up at 450, each
        // timed y milliseconds after now.
        for (int y = 50; y <= 450; y += 50) {
            int action = y == 50 ? MotionEvent.ACTION_DOWN : y == 450 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, action, 100, y, 0));
        }
        // Read before onAnimationEnd is called, so the result reflects what the gesture itself
        // set.
        boolean taken = swipe.isRefreshing();
        View spinner = swipe.getChildAt(1);
        // getMethod finds only public methods, so the child's class must declare onAnimationEnd
        // public, or this throws NoSuchMethodException.
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        return taken;
    }

    /** Runs the main looper until the condition holds: the screens load on background threads. */
    public static void await(BooleanSupplier done) {
        // At most 3000 rounds of 50 ms looper time plus a 10 ms real pause: about 150 s of looper
        // time and 30 s of wall time before the assert fails.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real pause lets background threads progress, since idleFor only advances the
            // looper's clock.
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue("condition not met in time", done.getAsBoolean());
    }

    /** The fragment in MainActivity's content frame. */
    public static Fragment content(FragmentActivity activity) {
        // Idling first lets pending fragment transactions commit before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    public static List<String> titles(List<FeedItem> items) {
        List<String> titles = new ArrayList<>();
        // Null entries are skipped because the adapter keeps them for its header and placeholder
        // rows.
        for (FeedItem item : items) if (item != null) titles.add(item.getTitle());
        return titles;
    }

    /** The titles of the list's item rows (none before it has an adapter). */
    public static List<String> titles(FeedArticleListFragment list) {
        return list.adapter == null ? new ArrayList<>() : titles(list.adapter.getItems());
    }

    /** Long-presses the row, clicks the menu sheet's row that reads click (if any) and returns its rows' texts. */
    public static List<String> menu(FeedArticleListFragment list, int position, String click) {
        // Throws if the row at that position is not laid out, since its view holder is then null.
        list.recyclerView.findViewHolderForAdapterPosition(position).itemView.performLongClick();
        List<String> rows = new ArrayList<>();
        collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows, click);
        return rows;
    }

    private static void collect(View view, List<String> texts, String click) {
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
            // Each text is compared as soon as it is added; every match is clicked, and a null
            // click matches none.
            if (texts.get(texts.size() - 1).equals(click)) view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts, click);
        }
    }
}
