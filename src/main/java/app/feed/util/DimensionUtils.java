package app.feed.util;

import android.content.Context;

/**
 * Converts density-independent pixels to pixels.
 */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
