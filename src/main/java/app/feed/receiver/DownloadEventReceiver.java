/*
 * Forwards every broadcast it receives unchanged to the TabCallbacks given at construction. It
 * does no filtering itself, so which actions arrive depends on how it is registered.
 */
package app.feed.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands each download broadcast (the app's download action) to the list that registered it.
 */
public class DownloadEventReceiver extends BroadcastReceiver {
    private final TabCallbacks callbacks;

    public DownloadEventReceiver(TabCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        callbacks.onDownloadEvent(intent);
    }
}
