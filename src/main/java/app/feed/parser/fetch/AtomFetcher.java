package app.feed.parser.fetch;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Feed;
import com.appyet.data.FeedItem;

import org.xmlpull.v1.XmlPullParser;

/** Atom: &lt;feed&gt; with &lt;entry&gt; elements; links are href attributes, rel="enclosure" for media. */
public class AtomFetcher extends FeedFetcher {

    private static final String ATOM = "http://www.w3.org/2005/Atom";

    public AtomFetcher(ApplicationContext app) {
        super(ATOM, "feed", "entry");
    }

    @Override
    protected void readFeed(XmlPullParser p, Feed feed) throws Exception {
        if (!ATOM.equals(p.getNamespace()) || p.getDepth() != 2) return;
        if ("title".equals(p.getName())) feed.setTitle(text(p));
        else if ("logo".equals(p.getName()) || ("icon".equals(p.getName()) && feed.getImageLink() == null)) feed.setImageLink(text(p));
    }

    @Override
    protected void readItem(XmlPullParser p, FeedItem item) throws Exception {
        if (!ATOM.equals(p.getNamespace())) return;
        switch (p.getName()) {
            case "title": item.setTitle(text(p)); break;
            case "id": item.setGuid(text(p)); break;
            case "published": item.setPubDate(date(text(p))); break;
            case "updated": if (item.getPubDate() == null) item.setPubDate(date(text(p))); break;
            case "content": item.setDescription(text(p)); break;
            case "summary": if (item.getDescription() == null) item.setDescription(text(p)); break;
            case "link":
                String rel = p.getAttributeValue(null, "rel");
                if ("enclosure".equals(rel)) {
                    item.setEnclosureLink(p.getAttributeValue(null, "href"));
                    item.setEnclosureType(p.getAttributeValue(null, "type"));
                } else if (rel == null || "alternate".equals(rel)) {
                    item.setLink(p.getAttributeValue(null, "href"));
                }
                break;
            default: break;
        }
    }
}
