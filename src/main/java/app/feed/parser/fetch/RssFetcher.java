/*
 * Reads RSS 2.0 documents as a FeedFetcher subclass. The superclass gets an empty namespace, the
 * root name rss and the item name item. The overrides fill the feed and each item from the element
 * the parser is on.
 */
package app.feed.parser.fetch;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RSS 2.0: &lt;rss&gt;&lt;channel&gt; with &lt;item&gt; elements, enclosures for podcasts. */
public class RssFetcher extends FeedFetcher {

    public RssFetcher(ApplicationContext app) {
        super("", "rss", "item");
    }

    @Override
    protected void readFeed(XmlPullParser p, Feed feed) throws Exception {
        // Only elements without a namespace count for channel fields.
        if (!p.getNamespace().isEmpty()) return;
        // Depth 3 is rss, channel, title, which is the channel's own title. A title nested one
        // level deeper, beside an image url at depth 4, is not taken.
        if ("title".equals(p.getName()) && p.getDepth() == 3) feed.setTitle(text(p));
        else if ("url".equals(p.getName()) && p.getDepth() == 4) feed.setImageLink(text(p));
    }

    @Override
    protected void readItem(XmlPullParser p, FeedItem item) throws Exception {
        String name = p.getName();
        // Encoded content is matched before the namespace check because it carries its own
        // namespace. It always overwrites, while description only fills an empty field, so encoded
        // content wins in either order.
        if ("encoded".equals(name)) {
            item.setDescription(text(p));
            return;
        }
        if (!p.getNamespace().isEmpty()) return;
        switch (name) {
            case "title": item.setTitle(text(p)); break;
            case "link": item.setLink(text(p)); break;
            case "description": if (item.getDescription() == null) item.setDescription(text(p)); break;
            case "pubDate": item.setPubDate(date(text(p))); break;
            case "guid": item.setGuid(text(p)); break;
            case "enclosure":
                // Enclosure data comes from attributes, not text. An absent attribute gives null,
                // which leaves the field null.
                item.setEnclosureLink(p.getAttributeValue(null, "url"));
                item.setEnclosureType(p.getAttributeValue(null, "type"));
                break;
            default: break;
        }
    }
}
