/*
 * Gives the configured theme and decides between dark and light: a stored "DarkTheme" preference
 * wins, otherwise the theme's IsDark does. Snackbars are coloured from that choice.
 */
package com.appyet.manager;

import android.content.Context;
import android.graphics.Color;

import com.appyet.metadata.MetadataTheme;
import com.google.android.material.snackbar.Snackbar;

/** The app's theme: the metadata's, dark or light as the "DarkTheme" setting says when set. */
public class ThemeManager {
    private final Context context;
    private final MetadataTheme theme;

    public ThemeManager(Context context, MetadataTheme theme) {
        this.context = context;
        this.theme = theme;
    }

    public boolean isDarkTheme() {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("DarkTheme", theme.IsDark);
    }

    public MetadataTheme getTheme() {
        return theme;
    }

    public void applySnackbarStyle(Snackbar snackbar) {
        // A dark theme gets a slightly lighter grey (48) than a light one (33). The action text is
        // amber (255, 193, 7) in both.
        snackbar.getView().setBackgroundColor(isDarkTheme() ? Color.rgb(48, 48, 48) : Color.rgb(33, 33, 33));
        snackbar.setActionTextColor(Color.rgb(255, 193, 7));
    }
}
