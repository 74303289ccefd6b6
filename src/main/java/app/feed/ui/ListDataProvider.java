/*
 * Builds the module list in two stages. loadItems fills allItems once with header, search and
 * type-grouped module rows, and the adapter starts with a copy. search then filters allItems and
 * replaces the adapter's rows, so allItems stays the full source for every later query. Each
 * module row gathers the image links of its feeds. The row for the module the activity reports as
 * current is marked selected.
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

import app.ui.list.HomeListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The modules screen: a header row, a search row, then a group row per module type followed by
 * its modules, the module open now selected. search(String) keeps the modules whose name holds the
 * query; a tap opens the module.
 */
public class ListDataProvider extends ListScreen {
    public HomeListAdapter adapter;
    /**
     * Holds the full row set from the last load. search reads it but never changes it.
     */
    private final List<ListItem> allItems = new ArrayList<ListItem>();

    public static class ListItem {
        public String type;
        public String title;
        public String subtitle;
        public String badgeText;
        public boolean selected;
        public List<String> imageUrls;
        public Long moduleId;
        public String guid;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationContext app = (ApplicationContext) getActivity().getApplicationContext();
        loadItems(app, ((MainActivity) getActivity()).getCurrentModuleId());
        // A copy is handed over, so the adapter's list and the full list are separate lists.
        adapter = new HomeListAdapter(app, this, new ArrayList<ListItem>(allItems), R.layout.home_list_item, false,
                app.themeManager.isDarkTheme());
        return inflateList(inflater, container, null, adapter, (recyclerView, position, v) -> {
            ListItem item = adapter.getItem(position);
            // Header, search and group rows have no module id, so taps on them do nothing.
            if (item.moduleId != null) {
                ((MainActivity) getActivity()).openModule(item.type, item.moduleId, item.guid, true, true);
            }
        });
    }

    private void loadItems(ApplicationContext app, Long currentModuleId) {
        allItems.clear();
        allItems.add(row("_HEADER", null));
        allItems.add(row("_SEARCH", null));
        List<Feed> feeds = app.dataStore.getFeeds();
        // Insertion order keeps the groups in the order each type first appears among the modules.
        Map<String, List<ListItem>> groups = new LinkedHashMap<String, List<ListItem>>();
        for (Module module : app.dataStore.getModules()) {
            ListItem item = row(module.getType(), module.getName());
            item.moduleId = module.getModuleId();
            item.guid = module.getGuid();
            // A null current id is never equal, so nothing is selected when no module is open.
            item.selected = item.moduleId.equals(currentModuleId);
            item.imageUrls = new ArrayList<String>();
            // Every feed of the module that has an image adds one link, so a module with three
            // illustrated feeds gets three images.
            for (Feed feed : feeds) {
                if (item.moduleId.equals(feed.getModuleId()) && !TextUtils.isEmpty(feed.getImageLink())) {
                    item.imageUrls.add(feed.getImageLink());
                }
            }
            if (!groups.containsKey(item.type)) {
                groups.put(item.type, new ArrayList<ListItem>());
            }
            groups.get(item.type).add(item);
        }
        // For example, modules of types A, B, A give group A holding the first and third modules,
        // then group B holding the second.
        for (Map.Entry<String, List<ListItem>> group : groups.entrySet()) {
            allItems.add(row("_GROUP", group.getKey()));
            allItems.addAll(group.getValue());
        }
    }

    /** Shows the modules whose name contains the query (any case), each under its group row; null or empty shows all. */
    public void search(String query) {
        // An empty term is contained in every string, so a null or empty query keeps every module
        // whose title is not null.
        String term = TextUtils.isEmpty(query) ? "" : query.toLowerCase(Locale.getDefault());
        List<ListItem> rows = new ArrayList<ListItem>();
        // Holds the group row not yet added. It goes in just before the first matching module
        // under it, so a group with no match disappears.
        ListItem group = null;
        for (ListItem item : allItems) {
            if ("_GROUP".equals(item.type)) {
                group = item;
            } else if (item.moduleId == null) {
                rows.add(item);
            } else if (item.title != null && item.title.toLowerCase(Locale.getDefault()).contains(term)) {
                if (group != null) {
                    rows.add(group);
                    group = null;
                }
                rows.add(item);
            }
        }
        adapter.replaceItems(rows);
    }

    private static ListItem row(String type, String title) {
        ListItem item = new ListItem();
        item.type = type;
        item.title = title;
        return item;
    }
}
