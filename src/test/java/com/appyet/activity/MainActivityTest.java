package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import app.feed.ui.FeedArticleListFragment;
import app.forum.account.ForumBrowseRootFragment;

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

    @Test
    public void modulesOpenByTheirType() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.openModule(false, true, 5L);
        assertTrue(content(activity) instanceof ForumBrowseRootFragment);
        activity.openModule(true, true, 2L);
        Fragment media = content(activity);
        assertEquals("Media", media.getArguments().getString("DisplayType"));
        assertEquals(2L, media.getArguments().getLong("ModuleId"));
    }

    @Test
    public void actionSearchOpensTheSearchList() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setAction(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "harbour");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Fragment search = content(activity);
        assertEquals("Search", search.getArguments().getString("DisplayType"));
        assertEquals("harbour", search.getArguments().getString("SearchTerm"));
    }
}
