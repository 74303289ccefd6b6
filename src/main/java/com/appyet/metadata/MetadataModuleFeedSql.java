/*
 * ContentCache runs Query for the module whose id equals ModuleId.
 */
package com.appyet.metadata;

/** The item selection of a FeedQuery module: a WHERE clause over the FeedItem table. */
public class MetadataModuleFeedSql {
    public long ModuleId;
    public String Query;
}
