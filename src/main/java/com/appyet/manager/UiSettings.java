package com.appyet.manager;

import com.appyet.metadata.Metadata;

public class UiSettings {
    private final Metadata metadata;

    public UiSettings(Metadata metadata) {
        this.metadata = metadata;
    }

    /** 1: search from the toolbar's action; 2: from the app bar's search field. */
    public int getSearchMode() {
        return metadata.MetadataSetting.SearchMode;
    }
}
