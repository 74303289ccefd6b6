/*
 * Links list actions to the download manager and to the player panel of the last attached
 * activity. Download calls use the item's id as the download id, matching the id given when the
 * download was added. The activity is held weakly, so a finished activity can still be collected.
 * Panel visibility follows app.playingFeedItemId.
 */
package com.appyet.manager;

import android.app.Activity;
import android.view.View;

import com.appyet.context.ApplicationContext;
import com.appyet.data.FeedItem;
import com.appyet.exoplayer.DownloadTracker;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.lang.ref.WeakReference;

/**
 * Controls a feed item's download (its request id is the feed item id) and the player panel
 * (bottom_sheet_frame) of the activity that attached itself.
 */
public class MediaController {
    /** Any stop reason other than Download.STOP_REASON_NONE holds a download. */
    private static final int STOP_REASON_PAUSED = 1;

    private final ApplicationContext app;
    /**
     * Starts empty, so panel calls before attach do nothing.
     */
    private WeakReference<Activity> activity = new WeakReference<>(null);

    public MediaController(ApplicationContext app) {
        this.app = app;
    }

    /** The activity whose player panel this controls; the panel starts hidden while nothing plays. */
    public void attach(Activity activity) {
        this.activity = new WeakReference<>(activity);
        if (app.playingFeedItemId == null) {
            hide();
        }
    }

    public void hide() {
        setPanelState(BottomSheetBehavior.STATE_HIDDEN);
    }

    /** The panel shows only while an item plays. */
    public void show() {
        if (app.playingFeedItemId != null) {
            setPanelState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    private void setPanelState(int state) {
        Activity current = activity.get();
        // No activity, a collected one, or one without the panel view makes the call a no-op.
        View panel = current == null ? null : current.findViewById(R.id.bottom_sheet_frame);
        if (panel != null) {
            BottomSheetBehavior.from(panel).setState(state);
        }
    }

    public void pauseDownload(FeedItem feedItem) {
        // A non-zero stop reason halts the download but keeps it and its data in the index;
        // resumeDownload clears the reason again.
        tracker().getDownloadManager().setStopReason(feedItem.getFeedItemId().toString(), STOP_REASON_PAUSED);
    }

    /** A stopped download runs again; a failed one is added again, which queues it. */
    public void resumeDownload(FeedItem feedItem) {
        DownloadTracker tracker = tracker();
        Download download = tracker.getDownload(feedItem.getMediaUrl());
        // Example: a FAILED download is re-added from its saved request. A STOPPED, QUEUED or
        // absent download instead has its stop reason cleared.
        if (download != null && download.state == Download.STATE_FAILED) {
            tracker.getDownloadManager().addDownload(download.request);
        } else {
            tracker.getDownloadManager().setStopReason(feedItem.getFeedItemId().toString(), Download.STOP_REASON_NONE);
        }
    }

    public void deleteDownload(FeedItem feedItem) {
        // Removes the download and its cached data; the tracker's listener then drops it from the
        // map.
        tracker().getDownloadManager().removeDownload(feedItem.getFeedItemId().toString());
    }

    private static DownloadTracker tracker() {
        return ExoDownLoadManger.getSingle().getExoDownloadTracker();
    }
}
