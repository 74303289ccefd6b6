/*
 * Application subclass that builds the app's shared managers once in onCreate and exposes them as
 * public fields that screens read through the application. It also holds app-wide playback state,
 * a shared view pool, and small helpers for the server address, placeholder images, memory
 * trimming and network state. The order in onCreate matters: metadata is loaded before the data
 * store and managers, because DataStore seeds its tables from the metadata and the server URL.
 */
package com.appyet.context;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.data.DataStore;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.ContentCache;
import com.appyet.manager.MediaController;
import com.appyet.manager.Settings;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.stub.Analytics;
import com.effortlessenglishpodcast.androidapp.R;
import com.facebook.drawee.backends.pipeline.Fresco;

import app.core.data.forum.ForumState;
import app.core.service.ForumService;

/**
 * The application: creates the app's managers once and hands them to every screen.
 */
public class ApplicationContext extends Application {

    public ThemeManager themeManager;
    public Settings settings;
    public Settings viewSettings;
    public Settings preferences;
    public ForumService forumManager;
    public ForumState forumState;
    public SyncManager syncManager;
    public MediaController mediaController;
    public ContentCache contentCache;
    public Metadata metadata;
    public DataStore dataStore;
    public Analytics analytics;
    public Analytics tracker;
    /**
     * The action DataStore.notifyChanged broadcasts, limited to this package, to tell open screens
     * that items changed.
     */
    public String downloadAction = "app.downloadAction";
    /**
     * One pool shared by the app's lists; trimMemory empties it.
     */
    public RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
    /**
     * Null until an id is assigned.
     */
    public Long playingFeedItemId;
    public int playState;
    public boolean isProVersion = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Fresco is initialized first, before any manager is created.
        Fresco.initialize(this);
        // Loaded before DataStore, whose table creation reads the metadata modules, the feeds and
        // the server URL.
        metadata = Metadata.load(this);
        // One Settings instance under three names, so a change made through any of them is seen
        // through all.
        settings = viewSettings = preferences = new Settings(this);
        themeManager = new ThemeManager(this);
        dataStore = new DataStore(this);
        contentCache = new ContentCache(this);
        syncManager = new SyncManager(this);
        forumManager = new ForumService(this);
        forumState = new ForumState();
        mediaController = new MediaController(this);
        ExoDownLoadManger.init(this);
        // As with the settings, both names refer to one Analytics object.
        analytics = tracker = new Analytics();
    }

    /** The address of the feed and forum host, from the app configuration. */
    public String getServerUrl() {
        return metadata.MetadataSetting.ServerUrl;
    }

    /** The screens start activities through the application: outside an activity that needs a new task. */
    @Override
    public void startActivity(Intent intent) {
        // Adds FLAG_ACTIVITY_NEW_TASK to the caller's own intent before starting it, because an
        // activity started from the application context needs that flag.
        super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public boolean isRtl() {
        return getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /** A placeholder image for an item that has none: audio for audio files, the file icon otherwise. */
    public String getDefaultImageUrl(String name) {
        // A null or empty name skips the MIME lookup. For example, "talk.mp3" gets ic_audio only
        // if MimeUtils maps it to a type starting with "audio"; anything else gets the file icon.
        String mime = TextUtils.isEmpty(name) ? null : app.util.MimeUtils.getMimeType(name);
        int res = mime != null && mime.startsWith("audio") ? R.drawable.ic_audio : R.drawable.ic_insert_drive_file_grey600_24dp;
        return "res:///" + res;
    }

    public void trimMemory() {
        // Clears Fresco's in-memory image caches and the shared view pool, then calls the app's
        // own onTrimMemory as though the UI were hidden.
        Fresco.getImagePipeline().clearMemoryCaches();
        recycledViewPool.clear();
        onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    /** 0 when a network is connected, 1 otherwise. */
    public int getConnectionState() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? 0 : 1;
    }
}
