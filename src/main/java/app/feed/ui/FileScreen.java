/*
 * Lists the plain files of the download folder in sorted order when the view is created. A row's
 * popup menu deletes its file. getDownloadFolder is the one place the folder location is computed.
 * The adapter is told to drop a row only after the file is actually gone.
 */
package app.feed.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.appyet.context.ApplicationContext;
import com.effortlessenglishpodcast.androidapp.R;

import app.ui.list.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The files of the app's download folder. A row's menu button offers Delete, which deletes the
 * file and takes its row away.
 */
public class FileScreen extends ListScreen implements FileListAdapter.ItemClickListener {
    public FileListAdapter adapter;

    /** The folder finished downloads are kept in. */
    public static File getDownloadFolder(Context context) {
        // getExternalFilesDir returns null when external storage is unavailable, and internal app
        // storage is used instead.
        File root = context.getExternalFilesDir(null);
        return new File(root != null ? root : context.getFilesDir(), "downloads");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        List<File> files = new ArrayList<File>();
        // listFiles returns null when the folder is missing or unreadable, and that leaves the
        // list empty.
        File[] found = getDownloadFolder(app).listFiles();
        if (found != null) {
            // File compares by path name, so rows come out in name order.
            Arrays.sort(found);
            for (File file : found) {
                // Subfolders are left out. Only plain files become rows.
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        adapter = new FileListAdapter(app, files, R.layout.file_list_item);
        adapter.setListener(this);
        return inflateList(inflater, container, null, adapter, null);
    }

    @Override
    public void onItemClick(int position, View view) {
        // The file is captured now, so the menu acts on this file even if rows shift before a
        // choice is made.
        final File file = adapter.getItem(position);
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.getMenu().add(R.string.delete);
        menu.setOnMenuItemClickListener(item -> {
            // A failed delete leaves the row in place, and the menu click still counts as handled.
            if (file.delete()) {
                adapter.removeFile(file);
            }
            return true;
        });
        menu.show();
    }
}
