package com.appyet.activity;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;
import com.appyet.stub.Ads;
import com.effortlessenglishpodcast.androidapp.R;
import com.google.android.material.tabs.TabLayout;

import java.util.List;

import app.core.main.ActiveFragmentInfo;
import app.feed.base.PagerCallbacks;
import app.feed.content.ListEnums;
import app.feed.receiver.TabCallbacks;
import app.feed.ui.ExploreScreen;
import app.feed.ui.FeedArticleListFragment;
import app.feed.ui.FileScreen;
import app.feed.ui.HomeScreen;
import app.feed.ui.ListDataProvider;
import app.feed.ui.MediaScreen;
import app.forum.account.ForumBrowseRootFragment;

/**
 * The launcher: hosts every screen in main_content_frame, with bottom tabs as the way in.
 */
public class MainActivity extends AppCompatActivity implements FeedArticleListFragment.FeedItemOpenListener {

    private static final int[] TABS = {R.string.main_tab_all, R.string.main_tab_home, R.string.main_tab_explore,
            R.string.main_tab_modules, R.string.main_tab_media, R.string.main_tab_files, R.string.main_tab_downloads};

    private ApplicationContext app;
    private TabLayout bottomTabs;
    private Fragment registeredFragment;
    private ActiveFragmentInfo activeFragment;
    private String pendingSearch;
    private Long currentModuleId;
    /** The selected bottom tab: Back to its first screen brings back its title. */
    private int tab;
    /** Syncs and downloads broadcast the app's data change: the unread count follows. */
    private final BroadcastReceiver dataChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshNavigationState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        app = (ApplicationContext) getApplicationContext();
        if (app.themeManager.isDarkTheme()) setTheme(R.style.AppTheme_Dark);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        app.mediaController.attach(this);
        bottomTabs = findViewById(R.id.main_bottom_tabs);
        for (int tab : TABS) {
            bottomTabs.addTab(bottomTabs.newTab().setText(tab), false);
        }
        bottomTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                openTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                if (registeredFragment instanceof PagerCallbacks) {
                    ((PagerCallbacks) registeredFragment).onBottomTabSelected();
                } else {
                    openTab(tab.getPosition());
                }
            }
        });
        if (savedInstanceState != null && savedInstanceState.containsKey("ModuleId")) {
            currentModuleId = savedInstanceState.getLong("ModuleId");
        }
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) setTitle(TABS[tab]);
        });
        if (savedInstanceState != null) {
            tab = savedInstanceState.getInt("Tab");
            setTitle(getSupportFragmentManager().getBackStackEntryCount() == 0 ? getText(TABS[tab]) : savedInstanceState.getCharSequence("Title"));
        }
        if (savedInstanceState == null) {
            handleSearchIntent(getIntent());
            bottomTabs.selectTab(bottomTabs.getTabAt(0));
        }
        refreshNavigationState();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ContextCompat.registerReceiver(this, dataChangeReceiver, new IntentFilter(app.downloadAction),
                ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(dataChangeReceiver);
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentModuleId != null) outState.putLong("ModuleId", currentModuleId);
        outState.putInt("Tab", tab);
        outState.putCharSequence("Title", getTitle());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (handleSearchIntent(intent)) {
            openSearch(null, true);
        }
    }

    private boolean handleSearchIntent(Intent intent) {
        if (intent == null || !Intent.ACTION_SEARCH.equals(intent.getAction())) {
            return false;
        }
        pendingSearch = intent.getStringExtra(SearchManager.QUERY);
        return !TextUtils.isEmpty(pendingSearch);
    }

    private void openTab(int position) {
        Fragment fragment;
        switch (position) {
            case 1: fragment = new HomeScreen(); break;
            case 2: fragment = new ExploreScreen(); break;
            case 3: fragment = new ListDataProvider(); break;
            case 4: fragment = new MediaScreen(); break;
            case 5: fragment = new FileScreen(); break;
            case 6: fragment = listFragment("Download", 0L); break;
            default: fragment = new FeedArticleListFragment(); break;
        }
        tab = position;
        setTitle(TABS[position]);
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commit();
    }

    private static Fragment listFragment(String displayType, long moduleId) {
        Fragment fragment = new FeedArticleListFragment();
        Bundle args = new Bundle();
        args.putString("DisplayType", displayType);
        args.putLong("ModuleId", moduleId);
        fragment.setArguments(args);
        return fragment;
    }

    /** Shows a fragment in main_content_frame; the back key returns to the screen before. */
    public void openFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content_frame, fragment, "ContentFrameFragment")
                .addToBackStack(null).commit();
    }

    /** Opens a module by its type: feed lists open the article list, a Forum the forum screens. */
    public void openModule(String type, Long moduleId, String guid, boolean addToBackStack, boolean showTitle) {
        currentModuleId = moduleId;
        Fragment fragment;
        if ("Forum".equals(type)) {
            fragment = new ForumBrowseRootFragment();
            Bundle args = new Bundle();
            args.putLong("ModuleId", moduleId);
            fragment.setArguments(args);
        } else {
            fragment = listFragment(type, moduleId);
        }
        if (showTitle) {
            com.appyet.data.Module module = app.dataStore.getModule(moduleId);
            if (module != null) setTitle(module.getName());
        }
        if (addToBackStack) {
            openFragment(fragment);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commit();
        }
    }

    public void openModule(boolean addToBackStack, boolean showTitle, long moduleId) {
        com.appyet.data.Module module = app.dataStore.getModule(moduleId);
        if (module != null) {
            openModule(module.getType(), moduleId, module.getGuid(), addToBackStack, showTitle);
        }
    }

    /** Opens a feed link's preview list. */
    public void openPreview(String link, String title) {
        Fragment fragment = listFragment("Preview", 0L);
        fragment.getArguments().putString("PreviewLink", link);
        fragment.getArguments().putString("PreviewTitle", title);
        openFragment(fragment);
    }

    @Override
    public void openFeedItems(List<FeedItem> items, com.appyet.data.Module module, ListEnums.DisplayType displayType,
                              String searchTerm, int page, boolean endReached, int position, Long moduleId) {
        FeedItem item = items.get(position);
        if (item != null && !TextUtils.isEmpty(item.getLink())) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getLink())));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3: signed in, 7: signed up: the forum module reopens with the new session.
        if ((resultCode == 3 || resultCode == 7) && currentModuleId != null) {
            openModule(false, false, currentModuleId);
        }
    }

    @Override
    public void onBackPressed() {
        if (registeredFragment instanceof TabCallbacks && ((TabCallbacks) registeredFragment).handleBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    /** The module opened last, null before any. */
    public Long getCurrentModuleId() {
        return currentModuleId;
    }

    public void setActiveFragment(ActiveFragmentInfo info) {
        activeFragment = info;
        registeredFragment = info.fragment;
    }

    public void registerFragment(Fragment fragment) {
        registeredFragment = fragment;
    }

    public boolean isActionBarShown() {
        return getSupportActionBar().isShowing();
    }

    public void hideActionBar(Object unused) {
        getSupportActionBar().hide();
    }

    public void showActionBar(Object unused) {
        getSupportActionBar().show();
    }

    public int getAccentColor() {
        return app.themeManager.getAccentColor();
    }

    public void setTabStripVisibility(int visibility) {
        findViewById(R.id.home_tab_frame).setVisibility(visibility);
    }

    public void showBottomTabs() {
        bottomTabs.setVisibility(View.VISIBLE);
    }

    public boolean isSearchPending() {
        return pendingSearch != null;
    }

    /** Opens the Search list for the query (or the pending one from ACTION_SEARCH). */
    public void openSearch(String query, boolean addToBackStack) {
        String term = query != null ? query : pendingSearch;
        pendingSearch = null;
        if (TextUtils.isEmpty(term)) {
            return;
        }
        Fragment fragment = listFragment("Search", 0L);
        fragment.getArguments().putString("SearchTerm", term);
        fragment.getArguments().putBoolean("HideTabStrip", true);
        if (addToBackStack) {
            openFragment(fragment);
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_content_frame, fragment, "ContentFrameFragment").commitAllowingStateLoss();
        }
    }

    public void maybeShowAd() {
        if (!app.isProVersion) {
            Ads.maybeShowAd(this);
        }
    }

    /** Back to the first screen of the selected tab. */
    public void resetNavigation() {
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** Shows the number of unread items on the All tab. */
    public void refreshNavigationState() {
        int unread = 0;
        for (Feed feed : app.dataStore.getFeeds()) {
            unread += app.dataStore.getUnreadCount(feed.getFeedId());
        }
        bottomTabs.getTabAt(0).setText(getString(R.string.main_all_unread, unread));
    }
}
