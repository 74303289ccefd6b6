/*
 * SQLiteOpenHelper over data.db that holds modules, feeds and feed items. onCreate builds the
 * schema and seeds the Module and Feed rows from the metadata; afterwards those tables change only
 * through setModuleLayout and updateFeed, while items arrive through insertFeedItem, deduplicated
 * by guid. Every list read passes through query(), which adds the hide-read filter, the sort order
 * and paging, and then through read(), which maps rows and attaches each item's Feed from a fresh
 * read of the Feed table. Flag changes are plain updates, and notifyChanged broadcasts that stored
 * items changed.
 */
package com.appyet.data;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.appyet.metadata.MetadataModuleFeed;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.feed.model.FeedGroupData;

/**
 * The app's SQLite store: tables Module, Feed and FeedItem, seeded from the configuration on the
 * first start. Item lists honour the hide-read setting and the sort order (0 newest first, 1
 * oldest first); deleted items stay in the table so a sync does not bring them back.
 */
public class DataStore extends SQLiteOpenHelper {

    /**
     * Supplies the metadata, the server URL, the sort and hide-read settings, and the broadcast
     * action.
     */
    private final ApplicationContext app;

    public DataStore(ApplicationContext app) {
        // The file data.db at schema version 1; onCreate runs only when the database does not
        // exist yet.
        super(app, "data.db", null, 1);
        this.app = app;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Module (ModuleId INTEGER PRIMARY KEY, Guid TEXT, Name TEXT, Type TEXT, JsonData TEXT, Layout TEXT)");
        db.execSQL("CREATE TABLE Feed (FeedId INTEGER PRIMARY KEY, ModuleId INTEGER, Guid TEXT, Title TEXT, Link TEXT, ImageLink TEXT,"
                + " FeedType TEXT, ETag TEXT, LastModified TEXT)");
        // AUTOINCREMENT keeps the ids of removed rows from being reused, and the NOT NULL defaults
        // of 0 let read() take the three flags as ints.
        db.execSQL("CREATE TABLE FeedItem (FeedItemId INTEGER PRIMARY KEY AUTOINCREMENT, FeedId INTEGER, Guid TEXT, Title TEXT, Link TEXT,"
                + " Description TEXT, PubDate INTEGER, ImageLink TEXT, EnclosureLink TEXT, EnclosureType TEXT,"
                + " IsRead INTEGER NOT NULL DEFAULT 0, IsStar INTEGER NOT NULL DEFAULT 0, IsDeleted INTEGER NOT NULL DEFAULT 0,"
                + " EnclosureCurrentPosition INTEGER, EnclosureDuration INTEGER)");
        // Serves insertFeedItem's guid lookup, which runs for every incoming item.
        db.execSQL("CREATE INDEX FeedItemGuid ON FeedItem (Guid)");
        // Module and feed ids are taken from the configuration rather than generated, so the
        // seeded feed rows match their modules.
        for (MetadataModule m : app.metadata.MetadataModules) {
            ContentValues v = new ContentValues();
            v.put("ModuleId", m.Id);
            v.put("Guid", m.Guid);
            v.put("Name", m.Name);
            v.put("Type", m.Type);
            v.put("JsonData", m.JsonData);
            v.put("Layout", m.Layout);
            db.insert("Module", null, v);
        }
        for (MetadataModuleFeed f : app.metadata.MetadataModuleFeeds) {
            ContentValues v = new ContentValues();
            v.put("FeedId", f.Id);
            v.put("ModuleId", f.ModuleId);
            v.put("Guid", f.Guid);
            v.put("Title", f.Title);
            // A link starting with / is made absolute with the server URL; "/feeds/a.xml", for
            // example, becomes the server URL followed by "/feeds/a.xml".
            v.put("Link", f.Link.startsWith("/") ? app.getServerUrl() + f.Link : f.Link);
            v.put("FeedType", f.Type);
            db.insert("Feed", null, v);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** Tells the open screens that the stored items changed (they reload when visible). */
    public void notifyChanged() {
        // setPackage limits the broadcast to receivers in this app.
        app.sendBroadcast(new Intent(app.downloadAction).setPackage(app.getPackageName()));
    }

    // ---- modules and feeds

    public Module getModule(Long moduleId) {
        // String.valueOf turns a null id into "null", which matches no row, so the result is then
        // null.
        List<Module> modules = readModules("SELECT * FROM Module WHERE ModuleId = ?", String.valueOf(moduleId));
        return modules.isEmpty() ? null : modules.get(0);
    }

    public List<Module> getModules() {
        return readModules("SELECT * FROM Module ORDER BY ModuleId");
    }

    /**
     * The varargs are bound as selection arguments; getModules passes none.
     */
    private List<Module> readModules(String sql, String... args) {
        List<Module> modules = new ArrayList<>();
        // try-with-resources closes the cursor even when a column lookup throws.
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                Module m = new Module();
                m.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                m.setGuid(string(c, "Guid"));
                m.setName(string(c, "Name"));
                m.setType(string(c, "Type"));
                m.setJsonData(string(c, "JsonData"));
                m.setLayout(string(c, "Layout"));
                modules.add(m);
            }
        }
        return modules;
    }

    /** Keeps the layout chosen for a module. */
    public void setModuleLayout(Long moduleId, String layout) {
        getWritableDatabase().execSQL("UPDATE Module SET Layout = ? WHERE ModuleId = ?", new Object[]{layout, moduleId});
    }

    public List<Feed> getFeeds() {
        List<Feed> feeds = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery("SELECT * FROM Feed ORDER BY FeedId", null)) {
            while (c.moveToNext()) {
                Feed f = new Feed();
                f.setFeedId(c.getLong(c.getColumnIndexOrThrow("FeedId")));
                f.setModuleId(c.getLong(c.getColumnIndexOrThrow("ModuleId")));
                f.setGuid(string(c, "Guid"));
                f.setTitle(string(c, "Title"));
                f.setLink(string(c, "Link"));
                f.setImageLink(string(c, "ImageLink"));
                String type = string(c, "FeedType");
                // FeedType must hold the name of a Feed.FeedTypeEnum constant, because valueOf
                // throws on any other text; NULL stays null.
                f.setFeedType(type == null ? null : Feed.FeedTypeEnum.valueOf(type));
                f.setETag(string(c, "ETag"));
                f.setLastModified(string(c, "LastModified"));
                feeds.add(f);
            }
        }
        return feeds;
    }

    /** Keeps a feed's HTTP validators (and its title and image when it had none) after a fetch. */
    public void updateFeed(Feed feed) {
        // IFNULL keeps a stored title and image and fills them only when they are NULL, whereas
        // ETag and LastModified are always overwritten, null included.
        getWritableDatabase().execSQL("UPDATE Feed SET ETag = ?, LastModified = ?, Title = IFNULL(Title, ?), ImageLink = IFNULL(ImageLink, ?)"
                + " WHERE FeedId = ?", new Object[]{feed.getETag(), feed.getLastModified(), feed.getTitle(), feed.getImageLink(), feed.getFeedId()});
    }

    public int getUnreadCount(Long feedId) {
        try (Cursor c = getReadableDatabase().rawQuery("SELECT COUNT(*) FROM FeedItem WHERE FeedId = ? AND IsRead = 0 AND IsDeleted = 0",
                new String[]{String.valueOf(feedId)})) {
            // COUNT(*) yields one row, and the 0 fallback covers only an empty cursor.
            return c.moveToFirst() ? c.getInt(0) : 0;
        }
    }

    // ---- item lists

    public List<FeedItem> getModuleItems(Long moduleId, long limit, long offset) {
        // A module's items are those whose feed belongs to the module, found through a subquery on
        // Feed.
        return query("IsDeleted = 0 AND FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)", new String[]{String.valueOf(moduleId)}, limit, offset);
    }

    public List<FeedItem> getAllItems(long limit, long offset) {
        return query("IsDeleted = 0", new String[0], limit, offset);
    }

    public List<FeedItem> getGroupItems(FeedGroupData group, long limit, long offset) {
        // One placeholder per feed id, with the ids bound as strings.
        return query("IsDeleted = 0 AND FeedId IN (" + placeholders(group.feedIds.size()) + ")", strings(group.feedIds), limit, offset);
    }

    public List<FeedItem> searchItems(String term, long limit, long offset) {
        // Wraps the term in % so it matches anywhere in the title or the description.
        String like = "%" + term + "%";
        return query("IsDeleted = 0 AND (Title LIKE ? OR Description LIKE ?)", new String[]{like, like}, limit, offset);
    }

    /** The items that match a given WHERE clause and whose ids are among the downloads. */
    public List<FeedItem> getDownloadItems(String where, List<Long> ids, long limit, long offset) {
        // The given clause is wrapped in parentheses so an OR inside it stays within the AND with
        // the id list.
        return query("(" + where + ") AND FeedItemId IN (" + placeholders(ids.size()) + ")", strings(ids), limit, offset);
    }

    /** The items that match a WHERE clause of the configuration (a FeedQuery module). */
    public List<FeedItem> queryItems(String where, long limit, long offset) {
        // No arguments are bound, so the clause must be complete SQL.
        return query(where, new String[0], limit, offset);
    }

    public FeedItem getFeedItem(Long feedItemId) {
        List<FeedItem> items = read("SELECT * FROM FeedItem WHERE FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
        return items.isEmpty() ? null : items.get(0);
    }

    /** The stored state of the listed items (rows without an id, and a preview's rows of feed -1, are skipped). */
    public List<FeedItem> refreshItems(List<FeedItem> shown) {
        List<Long> ids = new ArrayList<>();
        for (FeedItem item : shown) {
            // Skips null entries, ids below 0 and items whose feed id is -1, while an item with no
            // Feed is kept.
            if (item != null && item.getFeedItemId() != null && item.getFeedItemId() >= 0
                    && (item.getFeed() == null || !Long.valueOf(-1L).equals(item.getFeed().getFeedId()))) ids.add(item.getFeedItemId());
        }
        List<FeedItem> items = new ArrayList<>();
        // Ids are read in batches of 500 to stay under SQLite's limit on bound variables; 1200
        // ids, for example, run as 500, 500 and 200.
        for (int i = 0; i < ids.size(); i += 500) {
            List<Long> part = ids.subList(i, Math.min(ids.size(), i + 500));
            items.addAll(read("SELECT * FROM FeedItem WHERE FeedItemId IN (" + placeholders(part.size()) + ")", strings(part)));
        }
        // Rows come back in no set order rather than in the order of shown, and ids that are no
        // longer stored are simply absent.
        return items;
    }

    private List<FeedItem> query(String where, String[] args, long limit, long offset) {
        // A sort setting of 1 gives ASC, oldest first; any other value gives DESC.
        String order = app.settings.getSortOrder() == 1 ? "ASC" : "DESC";
        // FeedItemId breaks ties between equal PubDates in the same direction, which keeps LIMIT
        // and OFFSET paging stable.
        String sql = "SELECT * FROM FeedItem WHERE (" + where + ")" + (app.settings.isHideRead() ? " AND IsRead = 0" : "")
                + " ORDER BY PubDate " + order + ", FeedItemId " + order + " LIMIT ? OFFSET ?";
        // LIMIT and OFFSET are bound after the caller's arguments to match the two trailing
        // placeholders; args {"5"} with limit 20 and offset 40, for example, become
        // {"5","20","40"}.
        String[] all = new String[args.length + 2];
        System.arraycopy(args, 0, all, 0, args.length);
        all[args.length] = String.valueOf(limit);
        all[args.length + 1] = String.valueOf(offset);
        return read(sql, all);
    }

    private List<FeedItem> read(String sql, String[] args) {
        // Feeds are mapped once per read so that each row gets its Feed object; a feed id missing
        // from the map yields a null Feed.
        Map<Long, Feed> feeds = new HashMap<>();
        for (Feed feed : getFeeds()) feeds.put(feed.getFeedId(), feed);
        List<FeedItem> items = new ArrayList<>();
        try (Cursor c = getReadableDatabase().rawQuery(sql, args)) {
            while (c.moveToNext()) {
                FeedItem item = new FeedItem();
                item.setFeedItemId(c.getLong(c.getColumnIndexOrThrow("FeedItemId")));
                item.setFeed(feeds.get(c.getLong(c.getColumnIndexOrThrow("FeedId"))));
                item.setGuid(string(c, "Guid"));
                item.setTitle(string(c, "Title"));
                item.setLink(string(c, "Link"));
                item.setDescription(string(c, "Description"));
                int date = c.getColumnIndexOrThrow("PubDate");
                // PubDate is stored as epoch milliseconds, and NULL stays a null date.
                item.setPubDate(c.isNull(date) ? null : new Date(c.getLong(date)));
                item.setImageLink(string(c, "ImageLink"));
                item.setEnclosureLink(string(c, "EnclosureLink"));
                item.setEnclosureType(string(c, "EnclosureType"));
                item.setIsRead(c.getInt(c.getColumnIndexOrThrow("IsRead")) != 0);
                item.setIsStar(c.getInt(c.getColumnIndexOrThrow("IsStar")) != 0);
                item.setIsDeleted(c.getInt(c.getColumnIndexOrThrow("IsDeleted")) != 0);
                item.setEnclosureCurrentPosition(integer(c, "EnclosureCurrentPosition"));
                item.setEnclosureDuration(integer(c, "EnclosureDuration"));
                items.add(item);
            }
        }
        return items;
    }

    // ---- item changes

    /** Stores an item whose guid (its link when it has none) is not stored yet; returns its id, or -1. */
    public long insertFeedItem(FeedItem item) {
        // Uniqueness is by guid, falling back to the link, and the same value is stored in the
        // Guid column.
        String guid = item.getGuid() != null ? item.getGuid() : item.getLink();
        SQLiteDatabase db = getWritableDatabase();
        // An existing guid returns -1 before anything is written.
        try (Cursor c = db.rawQuery("SELECT 1 FROM FeedItem WHERE Guid = ?", new String[]{String.valueOf(guid)})) {
            if (c.moveToFirst()) return -1;
        }
        ContentValues v = new ContentValues();
        // A null Feed stores a NULL FeedId.
        v.put("FeedId", item.getFeed() == null ? null : item.getFeed().getFeedId());
        v.put("Guid", guid);
        v.put("Title", item.getTitle());
        v.put("Link", item.getLink());
        v.put("Description", item.getDescription());
        v.put("PubDate", item.getPubDate() == null ? null : item.getPubDate().getTime());
        v.put("ImageLink", item.getImageLink());
        v.put("EnclosureLink", item.getEnclosureLink());
        v.put("EnclosureType", item.getEnclosureType());
        v.put("IsRead", item.getIsRead());
        v.put("IsStar", item.getIsStar());
        v.put("IsDeleted", item.getIsDeleted());
        v.put("EnclosureCurrentPosition", item.getEnclosureCurrentPosition());
        v.put("EnclosureDuration", item.getEnclosureDuration());
        // db.insert returns -1 on failure, and the item's id is then left unset.
        long id = db.insert("FeedItem", null, v);
        if (id >= 0) item.setFeedItemId(id);
        return id;
    }

    public void setItemRead(FeedItem item, boolean read) {
        // Single-row flag changes go through update(), keyed by FeedItemId.
        update("IsRead", read ? 1 : 0, item.getFeedItemId());
    }

    public void setItemsRead(List<FeedItem> items, boolean read) {
        setEach("IsRead", items, read);
    }

    public void setItemStarred(Long feedItemId, boolean star) {
        update("IsStar", star ? 1 : 0, feedItemId);
    }

    public void setItemDeleted(FeedItem item, boolean deleted) {
        update("IsDeleted", deleted ? 1 : 0, item.getFeedItemId());
    }

    /** Returns how many of the items were changed. */
    public int setItemsDeleted(List<FeedItem> items, boolean deleted) {
        return setEach("IsDeleted", items, deleted);
    }

    public void setPlayPosition(Long feedItemId, Integer position) {
        update("EnclosureCurrentPosition", position, feedItemId);
    }

    /** Marks a module's items; a FeedGroup module's are those of the feeds its JSON lists. */
    public void setModuleRead(Long moduleId, boolean read) {
        Module module = getModule(moduleId);
        // Only a FeedGroup module's JSON is read as FeedGroupData; any other type, or an unknown
        // module, takes the ModuleId subquery below.
        FeedGroupData group = module == null || !"FeedGroup".equals(module.getType()) ? null
                : new Gson().fromJson(module.getJsonData(), FeedGroupData.class);
        if (group != null && group.feedIds != null) {
            ContentValues v = new ContentValues();
            v.put("IsRead", read ? 1 : 0);
            // A group marks exactly the items of its listed feeds, deleted ones included, and
            // returns before the ModuleId update.
            getWritableDatabase().update("FeedItem", v, "FeedId IN (" + placeholders(group.feedIds.size()) + ")", strings(group.feedIds));
            return;
        }
        // Deleted items are marked too, since no IsDeleted filter applies here.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE FeedId IN (SELECT FeedId FROM Feed WHERE ModuleId = ?)",
                new Object[]{read ? 1 : 0, moduleId});
    }

    /** Marks the items that match a WHERE clause of the configuration. */
    public void setQueryRead(String where, boolean read) {
        // The clause is appended as is after WHERE, and only the read flag is bound.
        getWritableDatabase().execSQL("UPDATE FeedItem SET IsRead = ? WHERE " + where, new Object[]{read ? 1 : 0});
    }

    private void update(String column, Integer value, Long feedItemId) {
        ContentValues v = new ContentValues();
        // ContentValues.put(String, Integer) accepts null, which clears the column, as with a null
        // play position.
        v.put(column, value);
        getWritableDatabase().update("FeedItem", v, "FeedItemId = ?", new String[]{String.valueOf(feedItemId)});
    }

    /**
     * All updates run in one transaction, so the list commits once and a throw part-way rolls
     * every change back.
     */
    private int setEach(String column, List<FeedItem> items, boolean on) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues v = new ContentValues();
        v.put(column, on ? 1 : 0);
        int count = 0;
        db.beginTransaction();
        try {
            for (FeedItem item : items) {
                // Null items and items without an id are skipped.
                if (item == null || item.getFeedItemId() == null) continue;
                // The column <> ? condition skips rows already in the wanted state, so count
                // covers only rows actually changed; marking 3 items deleted when one already is
                // returns 2.
                count += db.update("FeedItem", v, "FeedItemId = ? AND " + column + " <> ?",
                        new String[]{String.valueOf(item.getFeedItemId()), on ? "1" : "0"});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return count;
    }

    // ---- helpers

    private static String placeholders(int n) {
        StringBuilder sb = new StringBuilder();
        // placeholders(3) gives "?,?,?", and placeholders(0) gives an empty string.
        for (int i = 0; i < n; i++) sb.append(i == 0 ? "?" : ",?");
        return sb.toString();
    }

    private static String[] strings(List<Long> values) {
        String[] out = new String[values.size()];
        // Ids become strings because rawQuery and update bind String arguments.
        for (int i = 0; i < out.length; i++) out[i] = String.valueOf(values.get(i));
        return out;
    }

    private static String string(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }

    /**
     * Returns null for a NULL column, where getInt would give 0.
     */
    private static Integer integer(Cursor c, String column) {
        int i = c.getColumnIndexOrThrow(column);
        return c.isNull(i) ? null : c.getInt(i);
    }
}
