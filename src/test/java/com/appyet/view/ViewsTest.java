package com.appyet.view;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private View child(int id, final boolean[] down) {
        View view = new View(activity) {
            @Override
            public boolean canScrollVertically(int direction) {
                return direction < 0 && down[0];
            }
        };
        view.setId(id);
        return view;
    }

    @Test
    public void pullStartsOnlyWhenAShownSwipeableChildIsAtItsTop() {
        boolean[] listDown = {true};
        MultiSwipeRefreshLayout layout = new MultiSwipeRefreshLayout(activity);
        FrameLayout frame = new FrameLayout(activity);
        View list = child(1, listDown);
        View empty = child(2, new boolean[]{false});
        empty.setVisibility(View.GONE);
        frame.addView(list);
        frame.addView(empty);
        layout.addView(frame);
        activity.setContentView(layout);
        layout.setSwipeableChildren(1, 2);

        assertTrue(layout.canChildScrollUp());
        empty.setVisibility(View.VISIBLE);
        assertFalse(layout.canChildScrollUp());
        empty.setVisibility(View.GONE);
        listDown[0] = false;
        assertFalse(layout.canChildScrollUp());
    }

    @Test
    public void clearIconShowsWithTextOnItsSideAndATapOnItClears() {
        ClearableEditText field = new ClearableEditText(activity);
        final int[] cleared = {0};
        field.setListener(() -> cleared[0]++);
        assertNull(field.getCompoundDrawables()[2]);
        field.setText("news");
        assertNotNull(field.getCompoundDrawables()[2]);
        field.setClearIconLocation(ClearableEditText.Location.LEFT);
        assertNull(field.getCompoundDrawables()[2]);
        assertNotNull(field.getCompoundDrawables()[0]);
        activity.setContentView(field);
        field.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        field.layout(0, 0, 400, 100);

        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 300, 50, 0));
        assertEquals("news", field.getText().toString());
        field.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, field.getPaddingLeft() + 1, 50, 0));
        assertEquals("", field.getText().toString());
        assertEquals(1, cleared[0]);
        assertNull(field.getCompoundDrawables()[0]);
    }
}
