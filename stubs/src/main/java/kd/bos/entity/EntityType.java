// Stand-in for the platform's kd.bos.entity.EntityType: an entity or entry type built from metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class EntityType extends kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType {
    private LocaleString displayName;
    private String parentColumn;

    public EntityType() { }

    // Stand-in internal.
    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    // Stand-in internal.
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return super.getName();
    }

    // Stand-in internal: for entry types, the column of the entry table that holds the parent row's id.
    public String getParentColumn() {
        return parentColumn;
    }

    // Stand-in internal.
    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }
}
