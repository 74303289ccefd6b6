/*
 * Gson target read from the configuration; a missing switch defaults to false.
 */
package com.appyet.metadata;

/** App-wide switches and the address of the feed and forum host. */
public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public String ServerUrl;
}
