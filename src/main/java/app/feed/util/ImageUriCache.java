package app.feed.util;

import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers the image URIs that have loaded once, so lists can ask for those images first.
 * Image loaders report from their own threads, hence the concurrent map.
 */
public final class ImageUriCache {
    private static final Map<String, String> LOADED = new ConcurrentHashMap<>();

    private ImageUriCache() {
    }

    public static String keyFor(String uri) {
        return uri.trim();
    }

    public static void put(String key, String uri) {
        LOADED.put(key, uri);
    }

    public static boolean contains(Uri uri) {
        return LOADED.containsKey(keyFor(uri.toString()));
    }
}
