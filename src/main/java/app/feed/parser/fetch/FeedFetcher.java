package app.feed.parser.fetch;

import android.util.Xml;

import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.core.util.ErrorLogger;

/**
 * Fetches a feed over HTTP, sending the feed's ETag and Last-Modified when it has them, and parses
 * it with the platform's pull parser. Each subclass reads one format; a document whose root
 * element is of another format is Failed, so the caller can try the next fetcher.
 */
public abstract class FeedFetcher {

    private static final String[] DATE_FORMATS = {"EEE, dd MMM yyyy HH:mm:ss Z", "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd"};

    private final String rootNamespace;
    private final String rootName;
    private final String itemName;

    protected FeedFetcher(String rootNamespace, String rootName, String itemName) {
        this.rootNamespace = rootNamespace;
        this.rootName = rootName;
        this.itemName = itemName;
    }

    public FetchResult fetch(Feed feed) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(feed.getLink()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (feed.getETag() != null) conn.setRequestProperty("If-None-Match", feed.getETag());
            if (feed.getLastModified() != null) conn.setRequestProperty("If-Modified-Since", feed.getLastModified());
            int code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED) return new FetchResult(FetchResult.Status.NoChange, feed);
            if (code != HttpURLConnection.HTTP_OK) return new FetchResult(FetchResult.Status.Failed, null);

            Feed result = new Feed();
            result.setFeedId(feed.getFeedId());
            result.setModuleId(feed.getModuleId());
            result.setGuid(feed.getGuid());
            result.setLink(feed.getLink());
            result.setFeedType(feed.getFeedType());
            result.setETag(conn.getHeaderField("ETag"));
            result.setLastModified(conn.getHeaderField("Last-Modified"));
            try (InputStream in = conn.getInputStream()) {
                XmlPullParser p = Xml.newPullParser();
                p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                p.setInput(in, null);
                p.nextTag();
                if (!rootName.equals(p.getName()) || !rootNamespace.equals(p.getNamespace())) {
                    return new FetchResult(FetchResult.Status.Failed, null);
                }
                result.setFeedItems(parse(p, result));
            }
            return new FetchResult(FetchResult.Status.Success, result);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            return new FetchResult(FetchResult.Status.Failed, null);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private List<FeedItem> parse(XmlPullParser p, Feed feed) throws Exception {
        List<FeedItem> items = new ArrayList<>();
        FeedItem item = null;
        for (int event = p.next(); event != XmlPullParser.END_DOCUMENT; event = p.next()) {
            if (event == XmlPullParser.START_TAG) {
                if (itemName.equals(p.getName())) {
                    item = new FeedItem();
                    item.setFeed(feed);
                    items.add(item);
                } else if (item == null) {
                    readFeed(p, feed);
                } else {
                    readItem(p, item);
                }
            } else if (event == XmlPullParser.END_TAG && item != null && itemName.equals(p.getName())) {
                item = null;
            }
        }
        return items;
    }

    /** Reads a feed-level element (outside the items); the parser is on its start tag. */
    protected abstract void readFeed(XmlPullParser p, Feed feed) throws Exception;

    /** Reads an element of an item; the parser is on its start tag. */
    protected abstract void readItem(XmlPullParser p, FeedItem item) throws Exception;

    /** The text of the current element, child elements included; leaves the parser on its end tag. */
    protected static String text(XmlPullParser p) throws Exception {
        StringBuilder sb = new StringBuilder();
        int depth = p.getDepth();
        for (int event = p.next(); !(event == XmlPullParser.END_TAG && p.getDepth() == depth); event = p.next()) {
            if (event == XmlPullParser.TEXT) sb.append(p.getText());
        }
        return sb.toString().trim();
    }

    /** An RFC 822 (RSS) or ISO 8601 (Atom, Dublin Core) date; null when it is neither. */
    protected static Date date(String value) {
        for (String format : DATE_FORMATS) {
            Date date = new SimpleDateFormat(format, Locale.US).parse(value, new ParsePosition(0));
            if (date != null) return date;
        }
        return null;
    }
}
