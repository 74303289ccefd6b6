package app.feed.helper;

import android.app.Activity;

/**
 * Applies a changed configuration to an activity's window.
 */
public final class ActivityUtils {
    private ActivityUtils() {
    }

    /** Lays the window out in the direction of the current configuration's locale. */
    public static void applyConfig(Activity activity) {
        activity.getWindow().getDecorView()
                .setLayoutDirection(activity.getResources().getConfiguration().getLayoutDirection());
    }
}
