/*
 * A feed belonging to a configured module, tied to it by ModuleId.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public String Guid;
    public long ModuleId;
    public String Link;
    public String Title;
    public boolean IsAllowDelete;
}
