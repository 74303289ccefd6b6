package app.core.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;

/**
 * Tints a menu item's icon with a colour resource.
 */
public final class MenuIconTinter {
    private MenuIconTinter() {
    }

    public static void tint(Context context, MenuItem item, int colorRes) {
        Drawable icon = item.getIcon();
        if (icon != null) {
            icon = icon.mutate();
            icon.setTint(ContextCompat.getColor(context, colorRes));
            item.setIcon(icon);
        }
    }
}
