package com.appyet.metadata;

import java.util.List;

/** The app's configuration, read from assets/metadata.json. */
public class Metadata {
    /** Where the relative links of the feeds and the forum point. */
    public String ServerUrl;
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
}
