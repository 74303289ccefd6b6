package app.feed.content;

/**
 * What an article list shows, and the names of tracked views.
 */
public final class ListEnums {
    private ListEnums() {
    }

    public enum DisplayType { Module, Search, FeedQuery, FeedGroup, Preview, Download, Media, All }

    public enum ViewName { FeedArticleView }
}
