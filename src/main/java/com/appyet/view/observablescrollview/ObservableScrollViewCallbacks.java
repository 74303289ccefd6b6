/*
 * onDownMotionEvent comes first, then onScrollChanged per scroll, then onUpOrCancelMotionEvent
 * with the drag's direction.
 */
package com.appyet.view.observablescrollview;

/**
 * Receives the touch and scroll events of an ObservableRecyclerView.
 */
public interface ObservableScrollViewCallbacks {
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    void onDownMotionEvent();

    void onUpOrCancelMotionEvent(ScrollState scrollState);
}
