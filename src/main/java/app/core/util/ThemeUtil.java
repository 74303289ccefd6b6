package app.core.util;

import android.graphics.Color;

/**
 * Colour helpers for themed bars.
 */
public final class ThemeUtil {
    private ThemeUtil() {
    }

    /**
     * The colour that reads on the given background ("#RRGGBB" or "#AARRGGBB"): black on a light
     * colour, white on a dark one.
     */
    public static int getContrastColor(String colour) {
        int c = Color.parseColor(colour);
        double luminance = (0.299 * Color.red(c) + 0.587 * Color.green(c) + 0.114 * Color.blue(c)) / 255;
        return luminance > 0.5 ? Color.BLACK : Color.WHITE;
    }
}
