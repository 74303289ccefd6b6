/*
 * Decides whether a finger drag may start the refresh: the base layout only begins a pull when
 * canChildScrollUp answers false. Once setSwipeableChildren has been given view ids, that answer
 * comes from those children instead of the base rule.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * A pull-to-refresh layout over several children (a list and its empty view): the pull starts
 * when any of them that is shown is scrolled to its top.
 */
public class MultiSwipeRefreshLayout extends SwipeRefreshLayout {
    private int[] swipeableChildren;

    public MultiSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeableChildren(int... ids) {
        swipeableChildren = ids;
    }

    @Override
    public boolean canChildScrollUp() {
        if (swipeableChildren == null) {
            return super.canChildScrollUp();
        }
        for (int id : swipeableChildren) {
            View child = findViewById(id);
            if (child != null && child.isShown() && !child.canScrollVertically(-1)) {
                return false;
            }
        }
        // Reached when no listed child is found, shown and at its top; an empty id array also ends
        // here, so every pull is refused.
        return true;
    }
}
