package app.util;

import java.net.URLConnection;

/**
 * MIME type of a file from its name's extension.
 */
public final class MimeUtils {
    private MimeUtils() {
    }

    /** The type, or null when the extension is unknown. */
    public static String getMimeType(String path) {
        return URLConnection.guessContentTypeFromName(path);
    }
}
