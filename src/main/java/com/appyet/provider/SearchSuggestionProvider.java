package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

import com.effortlessenglishpodcast.androidapp.R;

/**
 * Recent searches for the search view's suggestions. The authority is the app package's
 * ".suggestion.provider", as the article list saves queries under it and the manifest registers it.
 */
public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
  public static final String AUTHORITY = R.class.getName().replace(".R", ".suggestion.provider");
  public static final int MODE = DATABASE_MODE_QUERIES;

  public SearchSuggestionProvider()
  {
    setupSuggestions(AUTHORITY, MODE);
  }
}
