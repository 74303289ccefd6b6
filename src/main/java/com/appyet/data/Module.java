/*
 * Stored form of a configured module, carrying the same id, guid, name, type, JSON settings and
 * layout fields as MetadataModule. ContentCache matches moduleId against
 * MetadataModuleFeedSql.ModuleId to find a FeedQuery module's query.
 */
package com.appyet.data;

/** A module as stored: the configuration's module plus the layout chosen for it. */
public class Module {

    /**
     * Boxed; getQueryItems unboxes it in its comparison, so it must be set before the module is
     * used there.
     */
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    private String jsonData;
    private String layout;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
}
