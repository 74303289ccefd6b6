/*
 * Declares two hooks a tab's list implements: one for download broadcasts and one to consume back
 * presses.
 */
package app.feed.receiver;

import android.content.Intent;

/**
 * Calls a tab's list receives from its host and from the download receiver.
 */
public interface TabCallbacks {
    void onDownloadEvent(Intent intent);

    /** True when the list used the back press itself. */
    boolean handleBackPressed();
}
