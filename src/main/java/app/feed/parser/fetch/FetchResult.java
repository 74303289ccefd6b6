/*
 * Pairs a fetch status with a feed so a fetcher can report success, failure or an unchanged source
 * as one value whose two fields are set once in the constructor.
 */
package app.feed.parser.fetch;

import com.appyet.data.Feed;

/** The outcome of a fetch: the parsed feed with its items, no change since the last fetch, or failure. */
public class FetchResult {

    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;

    public FetchResult(Status status, Feed feed) {
        this.status = status;
        this.feed = feed;
    }

    public Status getStatus() { return status; }

    public Feed getFeed() { return feed; }
}
