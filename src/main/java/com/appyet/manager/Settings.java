/*
 * Caches the sort order and hide-read flag from the "settings" shared preferences, loading them
 * when constructed, and writes each change through at once. The other values are read fresh on
 * every call, from preferences or from the metadata's settings.
 */
package com.appyet.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.appyet.metadata.Metadata;

/** The user's list settings, kept in shared preferences across starts. */
public class Settings {
    private final SharedPreferences preferences;
    private final Metadata metadata;
    private int sortOrder;
    private boolean hideRead;

    public Settings(Context context, Metadata metadata) {
        this.preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        this.metadata = metadata;
        // load runs last in the constructor, so both cached fields hold stored values before any
        // getter runs. A value written to the same preferences by other code is only seen after
        // load is called again.
        load();
    }

    public void load() {
        sortOrder = preferences.getInt("SortOrder", 0);
        hideRead = preferences.getBoolean("HideRead", false);
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
        // The field is set before the write, and apply writes in the background, so getSortOrder
        // returns the new value at once.
        preferences.edit().putInt("SortOrder", sortOrder).apply();
    }

    public boolean isHideRead() {
        return hideRead;
    }

    public void setHideRead(boolean hideRead) {
        this.hideRead = hideRead;
        preferences.edit().putBoolean("HideRead", hideRead).apply();
    }

    public String getDefaultLayout() {
        return metadata.MetadataSetting.DefaultLayout;
    }

    public boolean isConfirmMarkAllRead() {
        // Read from preferences on every call, and true when the key was never written.
        return preferences.getBoolean("ConfirmMarkAllRead", true);
    }

    public boolean isMarkUnreadOnStar() {
        return preferences.getBoolean("MarkUnreadOnStar", false);
    }
}
