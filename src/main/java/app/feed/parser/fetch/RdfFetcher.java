/*
 * Reads RSS 1.0 documents as a FeedFetcher subclass. The superclass gets the RDF syntax namespace,
 * the root name RDF and the item element name. The two overrides fill the feed and each item from
 * the element the parser is on.
 */
package app.feed.parser.fetch;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** RDF Site Summary (RSS 1.0): &lt;rdf:RDF&gt; with a channel and &lt;item&gt; elements, Dublin Core dates. */
public class RdfFetcher extends FeedFetcher {

    private static final String RSS1 = "http://purl.org/rss/1.0/";

    public RdfFetcher(ApplicationContext app) {
        super("http://www.w3.org/1999/02/22-rdf-syntax-ns#", "RDF", "item");
    }

    @Override
    protected void readFeed(XmlPullParser p, Feed feed) throws Exception {
        // Channel fields count only in the RSS 1.0 namespace, so same-named elements from other
        // vocabularies are skipped.
        if (!RSS1.equals(p.getNamespace())) return;
        // Depth 3 sits directly under the element below the root, and more than one title can sit
        // there, so the null check keeps the first title found.
        if ("title".equals(p.getName()) && p.getDepth() == 3 && feed.getTitle() == null) feed.setTitle(text(p));
        else if ("url".equals(p.getName())) feed.setImageLink(text(p));
    }

    @Override
    protected void readItem(XmlPullParser p, FeedItem item) throws Exception {
        // Item fields match by local name in any namespace, so a Dublin Core date reaches the date
        // case. A repeated element overwrites the earlier value.
        switch (p.getName()) {
            case "title": item.setTitle(text(p)); break;
            case "link": item.setLink(text(p)); break;
            case "description": item.setDescription(text(p)); break;
            case "date": item.setPubDate(date(text(p))); break;
            default: break;
        }
    }
}
