package com.appyet.activity;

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

import app.feed.ui.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment content(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void startShowsTheAllViewWithTheTabs() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment first = content(activity);
        assertTrue(first instanceof FeedArticleListFragment);
        assertEquals(null, first.getArguments());
        assertEquals("All", activity.getTitle().toString());
        assertEquals(7, ((TabLayout) activity.findViewById(R.id.main_bottom_tabs)).getTabCount());
    }
}
