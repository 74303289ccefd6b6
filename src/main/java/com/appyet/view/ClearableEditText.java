/*
 * Shows the icon by setting it as the left or right compound drawable whenever the text changes. A
 * touch counts as a tap on the icon when it ends within the icon's width from that edge. The top
 * and bottom compound drawables are kept as they were.
 */
package com.appyet.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * A text field with a clear icon at its left or right side, shown while it holds text. Tapping
 * the icon empties the field and tells the listener.
 */
public class ClearableEditText extends AppCompatEditText {
    public enum Location { LEFT, RIGHT }

    public interface Listener {
        void didClearText();
    }

    private final Drawable clearIcon;
    private Location location = Location.RIGHT;
    private Listener listener;

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // mutate gives this view its own drawable state, so setting bounds here leaves other users
        // of the same system icon unchanged.
        clearIcon = getContext().getDrawable(android.R.drawable.ic_menu_close_clear_cancel).mutate();
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, including setText from code, so the icon appears and
                // disappears with the text.
                updateIcon();
            }
        });
        updateIcon();
    }

    public void setClearIconLocation(Location location) {
        this.location = location;
        updateIcon();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void updateIcon() {
        Drawable icon = length() > 0 ? clearIcon : null;
        if (icon != null) {
            // setCompoundDrawables needs bounds set first; the icon is sized as a square one line
            // high.
            icon.setBounds(0, 0, getLineHeight(), getLineHeight());
        }
        Drawable[] d = getCompoundDrawables();
        // Indices 1 and 3 are the top and bottom drawables, passed through unchanged.
        setCompoundDrawables(location == Location.LEFT ? icon : null, d[1], location == Location.RIGHT ? icon : null, d[3]);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable icon = getCompoundDrawables()[location == Location.LEFT ? 0 : 2];
        if (icon != null && event.getAction() == MotionEvent.ACTION_UP) {
            int width = icon.getBounds().width();
            // Hit test on x only. Example: width 400, right padding 16 and an icon 48 wide mean a
            // release at x 336 or more clears the text.
            boolean onIcon = location == Location.LEFT ? event.getX() <= getPaddingLeft() + width
                    : event.getX() >= getWidth() - getPaddingRight() - width;
            if (onIcon) {
                setText("");
                if (listener != null) {
                    listener.didClearText();
                }
                // Consuming the release keeps the field from also handling it as an ordinary tap.
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
