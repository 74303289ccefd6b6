/*
 * Builds the explore rows once when the view is created. loadItems flattens the data store's
 * modules into a group row each, followed by that module's feeds. The type string marks each row
 * kind: underscore-prefixed values for the header, search and group rows, and Feed for feeds. A
 * tap acts only on feed rows, opening a preview with the row's link and title.
 */
package app.feed.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.effortlessenglishpodcast.androidapp.R;

import app.ui.list.ExploreListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Explore: a header row, a search row, then a group row per module followed by its feeds. A tap
 * on a feed opens its preview.
 */
public class ExploreScreen extends ListScreen {
    public ExploreListAdapter adapter;

    /**
     * One row of the list. Header, search and group rows set only type and title, while feed rows
     * also carry a link and an image list.
     */
    public static class ExploreItem {
        public String type;
        public String title;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
        public String link;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        adapter = new ExploreListAdapter(app, this, loadItems(app), R.layout.home_list_item);
        return inflateList(inflater, container, null, adapter, (recyclerView, position, v) -> {
            ExploreItem item = adapter.getItem(position);
            // Only feed rows react. Header, search and group taps do nothing.
            if ("Feed".equals(item.type)) {
                ((MainActivity) getActivity()).openPreview(item.link, item.title);
            }
        });
    }

    private static List<ExploreItem> loadItems(ApplicationContext app) {
        List<ExploreItem> items = new ArrayList<ExploreItem>();
        items.add(row("_HEADER", null));
        items.add(row("_SEARCH", null));
        // Feeds are read once and scanned for every module. A feed whose module id matches no
        // module never appears, and building takes modules times feeds comparisons.
        List<Feed> feeds = app.dataStore.getFeeds();
        for (Module module : app.dataStore.getModules()) {
            items.add(row("_GROUP", module.getName()));
            for (Feed feed : feeds) {
                if (module.getModuleId().equals(feed.getModuleId())) {
                    ExploreItem item = row("Feed", feed.getTitle());
                    item.link = feed.getLink();
                    // The image list is always created, and it stays empty when the feed has no
                    // image link, so a feed row's list is never null.
                    item.imageUrls = new ArrayList<String>();
                    if (!TextUtils.isEmpty(feed.getImageLink())) {
                        item.imageUrls.add(feed.getImageLink());
                    }
                    items.add(item);
                }
            }
        }
        return items;
    }

    private static ExploreItem row(String type, String title) {
        ExploreItem item = new ExploreItem();
        item.type = type;
        item.title = title;
        return item;
    }
}
