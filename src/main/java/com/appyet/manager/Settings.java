/*
 * Copies each preference into a field at construction, so getters never touch storage. Setters
 * update the field and write back with apply, which saves asynchronously. Only sort order and
 * hide-read can be changed here. The other values change only if the same "settings" file is
 * edited elsewhere and load runs again. Forum credentials are not cached; each call reads them
 * from storage, keyed by module id.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.context.ApplicationContext;

import app.core.data.forum.ForumStatistics;

/**
 * The user's settings, kept in SharedPreferences: list sort order and read filter, default layout,
 * confirmations, search mode, thumbnail style, and the forum credentials of each forum module.
 */
public class Settings {

    private final SharedPreferences prefs;
    private int sortOrder;
    private boolean hideRead;
    private String defaultLayout;
    private boolean confirmBulkActions;
    private boolean unreadOnStar;
    private int thumbnailStyle;
    private int searchMode;

    public Settings(ApplicationContext app) {
        prefs = app.getSharedPreferences("settings", Context.MODE_PRIVATE);
        load();
    }

    /** Reads every setting again from the stored preferences. */
    public void load() {
        // Defaults when a key is absent: newest first, read items shown, LIST layout, bulk actions
        // confirmed, no marking unread on star, square thumbnails, search as a menu item.
        sortOrder = prefs.getInt("SortOrder", 0);
        hideRead = prefs.getBoolean("HideRead", false);
        defaultLayout = prefs.getString("DefaultLayout", "LIST");
        confirmBulkActions = prefs.getBoolean("ConfirmBulkActions", true);
        unreadOnStar = prefs.getBoolean("UnreadOnStar", false);
        thumbnailStyle = prefs.getInt("ThumbnailStyle", 0);
        searchMode = prefs.getInt("SearchMode", 1);
    }

    /** 0 newest first, 1 oldest first. */
    public int getSortOrder() { return sortOrder; }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        // The field is set before apply, so the new value is visible at once, even before the
        // write reaches disk.
        prefs.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() { return hideRead; }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        prefs.edit().putBoolean("HideRead", hideRead).apply();
    }

    public String getDefaultLayout() { return defaultLayout; }

    public boolean shouldConfirmBulkActions() { return confirmBulkActions; }

    public boolean isUnreadOnStar() { return unreadOnStar; }

    /** 1 shows round thumbnails. */
    public int getThumbnailStyle() { return thumbnailStyle; }

    /** 1 shows search as a menu item, 2 as the app bar search field. */
    public int getSearchMode() { return searchMode; }

    public String getForumUserName(ForumStatistics forum) {
        // Example: module id 12 reads "ForumUserName.12". Returns null when nothing was saved for
        // that module.
        return prefs.getString("ForumUserName." + forum.moduleId, null);
    }

    public void setForumUserName(ForumStatistics forum, String userName) {
        prefs.edit().putString("ForumUserName." + forum.moduleId, userName).apply();
    }

    public String getForumPassword(ForumStatistics forum) {
        return prefs.getString("ForumPassword." + forum.moduleId, null);
    }

    public void setForumPassword(ForumStatistics forum, String password) {
        prefs.edit().putString("ForumPassword." + forum.moduleId, password).apply();
    }
}
