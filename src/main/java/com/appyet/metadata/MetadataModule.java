/*
 * One module of the app's configuration, as held in Metadata's MetadataModules list.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
}
