/*
 * Rows are TextViews stacked in one vertical LinearLayout. The title row is dimmed and takes no
 * clicks. inflateMenu uses a PopupMenu only to inflate the resource into a Menu, then adds a row
 * for each visible item that is not hidden; a tap calls the listener, and its boolean result is
 * ignored. Sizes scale with the screen density, so at density 2 a row is at least 96 px tall and
 * has 32 px of side padding.
 */
package com.flipboard.bottomsheet.commons;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.List;

/**
 * Stand-in for the bottom-sheet library's menu view (not served by Maven Central): an optional
 * title above one tappable row per menu item; a tap passes the item to the listener. The dark
 * flag picks white text (for a dark sheet) over black.
 */
public class MenuSheetView extends FrameLayout {
    /**
     * Only LIST exists here, while the library also offers GRID, so a grid sheet cannot be built
     * against this stub.
     */
    public enum MenuType { LIST }

    public interface OnMenuItemClickListener {
        boolean onMenuItemClick(MenuItem item);
    }

    private final LinearLayout rows;
    private final OnMenuItemClickListener listener;
    private final int textColor;

    public MenuSheetView(Context context, MenuType menuType, CharSequence title,
                         OnMenuItemClickListener listener, boolean dark) {
        super(context);
        this.listener = listener;
        textColor = dark ? Color.WHITE : Color.BLACK;
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows);
        if (title != null) {
            TextView titleView = row(title);
            titleView.setAlpha(0.6f);
            rows.addView(titleView);
        }
    }

    /** Adds a row for each item of the menu resource, except the items whose ids are hidden. */
    public void inflateMenu(int menuRes, List<Integer> hiddenIds) {
        PopupMenu popup = new PopupMenu(getContext(), this);
        Menu menu = popup.getMenu();
        popup.getMenuInflater().inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible() || (hiddenIds != null && hiddenIds.contains(item.getItemId()))) {
                continue;
            }
            TextView rowView = row(item.getTitle());
            rowView.setCompoundDrawablesRelativeWithIntrinsicBounds(item.getIcon(), null, null, null);
            // The listener is called without a null check, so a sheet built with a null listener
            // fails on the first tap.
            rowView.setOnClickListener(v -> listener.onMenuItemClick(item));
            rows.addView(rowView);
        }
    }

    private TextView row(CharSequence text) {
        float dp = getResources().getDisplayMetrics().density;
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(textColor);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setMinHeight((int) (48 * dp));
        view.setPadding((int) (16 * dp), 0, (int) (16 * dp), 0);
        view.setCompoundDrawablePadding((int) (32 * dp));
        return view;
    }
}
