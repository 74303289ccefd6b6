/*
 * Builds the home rows from the data store and rebuilds the whole list on a pull-down. The app
 * context is stored in onCreateView, and loadItems and open read it later, so both depend on the
 * view having been created. Each row carries its feed and module ids, so a tap can look up the
 * module and hand its type, id and guid to the activity.
 */
package app.feed.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.appyet.activity.MainActivity;
import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.Module;
import com.effortlessenglishpodcast.androidapp.R;

import app.ui.list.HomeListAdapter2;

import java.util.ArrayList;
import java.util.List;

/**
 * Home: a header row, then one row per feed with its unread count as the badge and its image. A
 * tap opens the feed's module; pulling down reloads the rows.
 */
public class HomeScreen extends ListScreen implements SwipeRefreshLayout.OnRefreshListener {
    public HomeListAdapter2 adapter;
    /**
     * Set in onCreateView and read by loadItems and open.
     */
    private ApplicationContext app;
    private SwipeRefreshLayout refreshLayout;

    public static class HomeItem {
        public Long id;
        public Long moduleId;
        public boolean isHeader;
        public String title;
        public String badgeText;
        public List<String> imageUrls;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        app = (ApplicationContext) getActivity().getApplicationContext();
        adapter = new HomeListAdapter2(app, loadItems(), R.layout.home_list_item, false);
        View view = inflateList(inflater, container, this, adapter, (recyclerView, position, v) -> open(adapter.getItem(position)));
        // Kept so onRefresh can stop the spinner. It is the same layout inflateList gave this
        // screen as its refresh listener.
        refreshLayout = view.findViewById(R.id.screen_list_refresh);
        return view;
    }

    @Override
    public void onRefresh() {
        // Rows are rebuilt from scratch, so titles and unread counts reflect the data store at the
        // moment of the pull.
        adapter.setItems(loadItems());
        // The rebuild above finishes before this call returns, so the spinner is turned off right
        // after the new rows are set.
        refreshLayout.setRefreshing(false);
    }

    private List<HomeItem> loadItems() {
        List<HomeItem> items = new ArrayList<HomeItem>();
        // The header row sets only isHeader. Its ids, title and images stay null.
        HomeItem header = new HomeItem();
        header.isHeader = true;
        items.add(header);
        for (Feed feed : app.dataStore.getFeeds()) {
            HomeItem item = new HomeItem();
            item.id = feed.getFeedId();
            item.moduleId = feed.getModuleId();
            item.title = feed.getTitle();
            // This runs one count query per feed. A count of 0 gives no badge, and a count of 7
            // gives the badge text 7.
            int unread = app.dataStore.getUnreadCount(feed.getFeedId());
            item.badgeText = unread > 0 ? String.valueOf(unread) : null;
            item.imageUrls = new ArrayList<String>();
            if (!TextUtils.isEmpty(feed.getImageLink())) {
                item.imageUrls.add(feed.getImageLink());
            }
            items.add(item);
        }
        return items;
    }

    private void open(HomeItem item) {
        // Header rows, and rows whose module lookup gives null, open nothing.
        Module module = item.isHeader ? null : app.dataStore.getModule(item.moduleId);
        if (module != null) {
            ((MainActivity) getActivity()).openModule(module.getType(), module.getModuleId(), module.getGuid(), true, true);
        }
    }
}
