/*
 * Fills a list from MediaStore, audio first and then video, each kind under a header row when it
 * has entries. It reloads after the permission prompt returns. The adapter holds the same items
 * list that load clears and refills in place, so load ends with notifyDataSetChanged. Taps on
 * header rows do nothing. Other rows go to a view intent with read access granted.
 */
package app.feed.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.appyet.context.ApplicationContext;
import com.appyet.entity.mediastore.MediaStoreItem;
import com.effortlessenglishpodcast.androidapp.R;

import app.core.util.ErrorLogger;
import app.ui.list.MediaListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's audio and video from MediaStore, each kind under its header row (type 0). A tap
 * opens the file in a player app.
 */
public class MediaScreen extends ListScreen {
    public MediaListAdapter adapter;
    /**
     * Shared with the adapter, so load changes this list in place and never replaces it.
     */
    private final List<MediaStoreItem> items = new ArrayList<MediaStoreItem>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        adapter = new MediaListAdapter(app, items, R.layout.media_list_item);
        View view = inflateList(inflater, container, null, adapter, (recyclerView, position, v) -> play(adapter.getItem(position)));
        // From API 33, media read access is split into audio and video permissions. Older versions
        // use the single storage permission.
        String[] permissions = Build.VERSION.SDK_INT >= 33
                ? new String[]{Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
        // Only the first permission is checked. When it is granted, no prompt is shown.
        if (ContextCompat.checkSelfPermission(app, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(permissions, 1);
        }
        // Loads right away even while access is still pending. A query that fails then is only
        // logged, and the permission callback loads again.
        load();
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Reloads whatever the result, so a denied request just shows whatever can still be read.
        load();
    }

    private void load() {
        items.clear();
        addKind(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1, R.string.list_media_audio);
        addKind(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 2, R.string.list_media_video);
        adapter.notifyDataSetChanged();
    }

    private void addKind(Uri contentUri, int type, int titleId) {
        // The index reads below rely on this column order: id, name, path, mime type, duration,
        // then album id for audio or the id again for video.
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.Audio.Media.DURATION, type == 1 ? MediaStore.Audio.Media.ALBUM_ID : MediaStore.MediaColumns._ID};
        // Rows are sorted by display name. Try-with-resources closes the cursor on every path,
        // including the early return.
        try (Cursor cursor = getActivity().getContentResolver().query(contentUri, projection, null, null, MediaStore.MediaColumns.DISPLAY_NAME)) {
            // A kind with no entries gets no header, so a device without video shows only the
            // audio section.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            // A header sets only its name, and play ignores rows of type 0.
            MediaStoreItem header = new MediaStoreItem();
            header.name = getString(titleId);
            items.add(header);
            while (cursor.moveToNext()) {
                MediaStoreItem item = new MediaStoreItem();
                item.type = type;
                // The row id appended to the kind's content URI gives the URI that a player is
                // handed.
                item.uri = ContentUris.withAppendedId(contentUri, cursor.getLong(0)).toString();
                item.name = cursor.getString(1);
                // A null file path is stored as an empty string.
                item.path = cursor.getString(2) != null ? cursor.getString(2) : "";
                item.mimeType = cursor.getString(3);
                item.duration = cursor.getLong(4);
                // Audio rows point their thumbnail at the album art URI for their album id. Video
                // rows reuse their own content URI.
                item.thumbnailUri = type == 1 ? "content://media/external/audio/albumart/" + cursor.getLong(5) : item.uri;
                items.add(item);
            }
        } catch (Exception ex) {
            // Any query or read failure is logged, and the rows added so far stay, possibly a
            // header with only part of its entries.
            ErrorLogger.log(ex);
        }
    }

    private void play(MediaStoreItem item) {
        if (item.type == 0) {
            return;
        }
        try {
            // Read permission goes to the receiving app so it can open the content URI.
            startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(item.uri), item.mimeType)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (ActivityNotFoundException ex) {
            // When no app can handle the type, the tap is only logged.
            ErrorLogger.log(ex);
        }
    }
}
