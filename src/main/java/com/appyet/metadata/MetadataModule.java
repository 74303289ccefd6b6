/*
 * Plain Gson target; field names must match the keys in metadata.json exactly.
 */
package com.appyet.metadata;

/** A module of the configuration. Type is Feed, FeedQuery, FeedGroup, Media or Forum. */
public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String JsonData;
    public String Layout;
}
