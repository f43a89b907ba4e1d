package com.appyet.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The recent search queries that the search view suggests. */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {
    public SuggestionProvider() {
        setupSuggestions("com.miui.updates.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
