/*
 * Static holder: init builds the tracker, and getSingle returns it. MediaController reaches the
 * tracker only through here, so init must run before any download call.
 */
package com.appyet.exoplayer;

import com.appyet.context.ApplicationContext;

/**
 * Holds the app's one DownloadTracker. ApplicationContext creates it on start; until then
 * getSingle() is null.
 */
public class ExoDownLoadManger {
    private static ExoDownLoadManger single;

    private final DownloadTracker exoDownloadTracker;

    private ExoDownLoadManger(ApplicationContext app) {
        exoDownloadTracker = new DownloadTracker(app);
    }

    public static void init(ApplicationContext app) {
        single = new ExoDownLoadManger(app);
    }

    public static ExoDownLoadManger getSingle() {
        return single;
    }

    public DownloadTracker getExoDownloadTracker() {
        return exoDownloadTracker;
    }
}
