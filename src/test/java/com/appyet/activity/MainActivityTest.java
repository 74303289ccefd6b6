/*
 * Starts the main activity the way a fresh install would and checks the opening state: the All
 * article list with no arguments, its title, the bottom tab bar, and the sync that starts when the
 * empty list is pulled down.
 */
package com.appyet.activity;

import static app.Fixtures.await;
import static app.Fixtures.content;
import static app.Fixtures.pull;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.fragment.app.Fragment;

import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.feed.ui.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheAllViewWithTheTabs() throws Exception {
        // setup() takes the activity through create, start and resume, so its first fragment is
        // already in place.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment first = content(activity);
        assertTrue(first instanceof FeedArticleListFragment);
        // The default All view is opened with no argument bundle, unlike the module views.
        assertEquals(null, first.getArguments());
        assertEquals("All", activity.getTitle().toString());
        assertEquals(7, ((TabLayout) activity.findViewById(R.id.main_bottom_tabs)).getTabCount());

        // nothing stored yet: the empty text shows, and pulling it down starts the sync
        await(() -> ((FeedArticleListFragment) first).refreshTask == null);
        // Runs the main looper for one second of simulated time, so that UI work posted after the
        // refresh finishes has run before visibility is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.findViewById(R.id.empty).isShown());
        // pull reports whether the swipe gesture set off a refresh; a true result plus the toast
        // show the sync began.
        assertTrue(pull(activity.findViewById(R.id.swipe_container)));
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
    }
}
