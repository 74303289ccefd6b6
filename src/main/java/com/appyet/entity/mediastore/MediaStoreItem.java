/*
 * Plain row holder with no logic; every field is public and is set directly by whoever builds the
 * list.
 */
package com.appyet.entity.mediastore;

/**
 * One row of the local media list: a header (type 0, titled by name) or an audio/video file
 * read from MediaStore.
 */
public class MediaStoreItem {
    public int type;
    public String name;
    public long duration;
    public String path;
    public String thumbnailUri;
    public String uri;
    public String mimeType;
}
