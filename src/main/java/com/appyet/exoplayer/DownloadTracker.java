/*
 * Wraps one DownloadManager and mirrors its downloads in a map keyed by media URI, so lists can
 * look up an item's state without querying the index. The constructor adds the listener, then
 * loads the persisted index, then resumes. The listener keeps the map current and broadcasts so
 * screens refresh. On completion it starts a thread that copies the cached bytes into the Files
 * folder. MediaController drives pause, resume and removal through getDownloadManager by request
 * id, while lookups here go by URL.
 */
package com.appyet.exoplayer;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.database.StandaloneDatabaseProvider;
import com.google.android.exoplayer2.offline.Download;
import com.google.android.exoplayer2.offline.DownloadCursor;
import com.google.android.exoplayer2.offline.DownloadManager;
import com.google.android.exoplayer2.offline.DownloadRequest;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.util.ErrorLogger;
import app.feed.ui.FileScreen;

/**
 * The app's downloads over one ExoPlayer DownloadManager: its index lives in the app database, the
 * data in a cache under the app's files ("download-cache"); a finished download is copied to the Files
 * folder. Every change of a download updates the map by media URI and broadcasts the app's download action.
 */
public class DownloadTracker {
    private final ApplicationContext app;
    private final DownloadManager downloadManager;
    /** Written on the main thread, read by the lists' background loads too. */
    private final Map<Uri, Download> downloads = new ConcurrentHashMap<>();

    public DownloadTracker(ApplicationContext app) {
        this.app = app;
        StandaloneDatabaseProvider databaseProvider = new StandaloneDatabaseProvider(app);
        // NoOpCacheEvictor never evicts, so downloaded data stays until its download is removed.
        // saveToFiles later reads from this same cache instance.
        SimpleCache cache = new SimpleCache(new File(app.getFilesDir(), "download-cache"), new NoOpCacheEvictor(), databaseProvider);
        // Runnable::run as the executor runs each piece of download work directly on the thread
        // that hands it over, instead of on a pool.
        downloadManager = new DownloadManager(app, databaseProvider, cache, new DefaultHttpDataSource.Factory(), Runnable::run);
        downloadManager.addListener(new DownloadManager.Listener() {
            @Override
            public void onDownloadChanged(DownloadManager manager, Download download, @Nullable Exception finalException) {
                // Keyed by request URI, so two requests for one URL under different ids share a
                // single entry, and the latest change wins.
                downloads.put(download.request.uri, download);
                sendDownloadAction();
                // The copy reads the whole file, so it runs on a fresh thread to stay off the
                // listener's thread.
                if (download.state == Download.STATE_COMPLETED) {
                    new Thread(() -> saveToFiles(cache, download.request.uri)).start();
                }
            }

            @Override
            public void onDownloadRemoved(DownloadManager manager, Download download) {
                downloads.remove(download.request.uri);
                sendDownloadAction();
            }
        });
        // Fills the map with downloads persisted by earlier runs. A read failure is only logged,
        // and the map then fills only as changes arrive.
        try (DownloadCursor cursor = downloadManager.getDownloadIndex().getDownloads()) {
            while (cursor.moveToNext()) {
                Download download = cursor.getDownload();
                downloads.put(download.request.uri, download);
            }
        } catch (IOException ex) {
            ErrorLogger.log(ex);
        }
        // A new DownloadManager holds its downloads paused until told otherwise.
        downloadManager.resumeDownloads();
    }

    /** Copies a finished download from the cache to the Files folder, named after its URL's last segment. */
    private void saveToFiles(SimpleCache cache, Uri uri) {
        // mkdirs creates the folder on first use and does nothing when it already exists.
        File folder = FileScreen.getDownloadFolder(app);
        folder.mkdirs();
        // CacheDataSource built with no upstream reads only from the cache, so this stream yields
        // the completed download's cached bytes.
        try (InputStream in = new DataSourceInputStream(new CacheDataSource(cache, null), new DataSpec(uri));
             OutputStream out = new FileOutputStream(new File(folder, uri.getLastPathSegment()))) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB chunks until read returns -1 at the end of the data.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
        }
    }

    private void sendDownloadAction() {
        // setPackage limits delivery to this app's own receivers.
        app.sendBroadcast(new Intent(app.downloadAction).setPackage(app.getPackageName()));
    }

    public Download getDownload(String url) {
        // Uri.parse is used the same way the keys were built, so a lookup matches only when the
        // URL string equals the request URI. Returns null for an item with no download.
        return downloads.get(Uri.parse(url));
    }

    /**
     * Starts downloading url under the request id. A podcast enclosure is one progressive file, so
     * no track selection (fragmentManager, extension, renderersFactory) is needed.
     */
    public void download(FragmentManager fragmentManager, String id, String title, String url, String extension, RenderersFactory renderersFactory) {
        // The title travels as UTF-8 bytes in the request data, so it is kept in the index with
        // the download. id becomes the download id that MediaController later passes to
        // setStopReason and removeDownload.
        DownloadRequest request = new DownloadRequest.Builder(id, Uri.parse(url))
                .setData(title == null ? null : Util.getUtf8Bytes(title))
                .build();
        downloadManager.addDownload(request);
    }

    public Map<Uri, Download> getDownloads() {
        // Returns the live map, not a copy, so callers see later changes as they happen.
        return downloads;
    }

    public DownloadManager getDownloadManager() {
        return downloadManager;
    }
}
