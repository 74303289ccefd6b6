/*
 * Gson target with no logic; a key absent from the JSON leaves its field at 0, false or null.
 */
package com.appyet.metadata;

/** A feed of a module. Link is the feed address, absolute or relative to the ServerUrl setting. */
public class MetadataModuleFeed {
    public long Id;
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public String Type;
    public boolean IsAllowDelete;
}
