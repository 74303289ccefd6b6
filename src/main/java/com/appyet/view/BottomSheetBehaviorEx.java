/*
 * Overrides a single hook; everything else, including states set from code, behaves as in
 * BottomSheetBehavior.
 */
package com.appyet.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * The bottom-sheet behaviour the player sheet declares in its layout (layout_behavior). The sheet
 * takes no nested scroll of the list beside it: it shows and hides only when told (MediaController).
 */
public class BottomSheetBehaviorEx<V extends View> extends BottomSheetBehavior<V> {
    /**
     * Layout inflation creates a layout_behavior class through this two-argument constructor;
     * without it the behaviour cannot be built from XML.
     */
    public BottomSheetBehaviorEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int axes, int type) {
        return false;
    }
}
