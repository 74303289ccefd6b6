/*
 * Gson deserializes straight into these public fields, so their names must match the JSON keys
 * exactly. load parses the asset anew on each call.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app configuration: settings, modules, their feeds and queries, and the theme, read from
 * assets/metadata.json.
 */
public class Metadata {

    public MetadataSetting MetadataSetting;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataTheme MetadataTheme;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            // An unreadable asset becomes an unchecked exception, so callers need no catch. A key
            // missing from the JSON just leaves its field null.
            throw new IllegalStateException("assets/metadata.json cannot be read", ex);
        }
    }
}
