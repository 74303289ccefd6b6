/*
 * setupSuggestions runs in the constructor, before the provider serves any query. With
 * DATABASE_MODE_QUERIES, only the query text is saved, with no second display line.
 */
package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent searches for the search view's suggestions. The authority is the app package's
 * ".suggestion.provider", as the article list saves queries under it and the manifest registers it.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
  public static final String AUTHORITY = "com.effortlessenglishpodcast.androidapp.suggestion.provider";

  public SearchSuggestionProvider()
  {
    setupSuggestions(AUTHORITY, DATABASE_MODE_QUERIES);
  }
}
