/*
 * App-wide switches from the configuration; Settings reads DefaultLayout and UiSettings reads
 * SearchMode.
 */
package com.appyet.metadata;

public class MetadataSetting {
    public boolean IsAllowHideRead;
    public boolean IsAllowDelete;
    public boolean IsAllowSwitchLayout;
    public boolean IsAllowPodcastDownload;
    public boolean IsAdFree;
    public String DefaultLayout;
    public int SearchMode;
}
