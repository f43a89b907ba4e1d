/*
 * The configured theme; ThemeManager uses IsDark when no DarkTheme preference is stored.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
}
