package app.feed.common;

import android.content.Context;

/**
 * Formats a module name for a screen title.
 */
public final class NameFormatter {
    private NameFormatter() {
    }

    /** The name with surrounding blanks removed and inner runs of blanks made single spaces. */
    public static String format(Context context, String name) {
        return name == null ? null : name.trim().replaceAll("\\s+", " ");
    }
}
