/*
 * Tracks one touch gesture through three fields. dispatchTouchEvent marks the start on ACTION_DOWN
 * and records the scroll offset. onScrolled then hands each new offset to the callbacks and clears
 * firstScroll after the first call. On up or cancel, the offset is compared with the one taken at
 * down. Nothing is tracked while no callbacks are set.
 */
package com.appyet.view.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView that reports a finger going down, each scroll (with the scroll offset, whether it
 * is the first since the finger went down and whether the finger is still down) and the finger
 * going up with the direction the content was dragged.
 */
public class ObservableRecyclerView extends RecyclerView {
    private ObservableScrollViewCallbacks callbacks;
    private boolean firstScroll;
    private boolean dragging;
    private int downScrollY;

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScrollViewCallbacks(ObservableScrollViewCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (callbacks != null) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                firstScroll = dragging = true;
                downScrollY = computeVerticalScrollOffset();
                callbacks.onDownMotionEvent();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                dragging = false;
                int scrollY = computeVerticalScrollOffset();
                // Example: offset 0 at down and 400 at up gives UP; 400 then 0 gives DOWN; equal
                // offsets give STOP.
                callbacks.onUpOrCancelMotionEvent(scrollY > downScrollY ? ScrollState.UP
                        : scrollY < downScrollY ? ScrollState.DOWN : ScrollState.STOP);
            }
        }
        // The callbacks run before the view handles the event, so the offset read at down is the
        // one before any scroll the gesture causes.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (callbacks != null) {
            callbacks.onScrollChanged(computeVerticalScrollOffset(), firstScroll, dragging);
            firstScroll = false;
        }
    }
}
