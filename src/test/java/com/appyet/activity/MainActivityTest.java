package com.appyet.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import app.feed.ui.FeedArticleListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static Fragment content(MainActivity activity) {
        ShadowLooper.idleMainLooper();
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_frame);
    }

    @Test
    public void startShowsTheAllViewWithTheTabs() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment first = content(activity);
        assertTrue(first instanceof FeedArticleListFragment);
        assertEquals(null, first.getArguments());
        assertEquals("All", activity.getTitle().toString());
        assertEquals(7, ((TabLayout) activity.findViewById(R.id.main_bottom_tabs)).getTabCount());

        // nothing stored yet: the empty text shows, and pulling it down starts the sync
        for (int i = 0; i < 300 && ((FeedArticleListFragment) first).refreshTask != null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(activity.findViewById(R.id.empty).isShown());
        View swipe = activity.findViewById(R.id.swipe_container);
        long now = SystemClock.uptimeMillis();
        for (int y = 50; y <= 450; y += 50) {
            int action = y == 50 ? MotionEvent.ACTION_DOWN : y == 450 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now + y, action, 100, y, 0));
        }
        // the spinner (after the list): Robolectric steps its animation but never calls its
        // onAnimationEnd, which tells the list
        View spinner = ((ViewGroup) swipe).getChildAt(1);
        Method end = spinner.getClass().getMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(spinner);
        assertEquals(activity.getString(R.string.sync_started), ShadowToast.getTextOfLatestToast());
    }
}
