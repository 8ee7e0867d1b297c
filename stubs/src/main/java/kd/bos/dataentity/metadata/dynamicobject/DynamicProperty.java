// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicProperty: a property of a DynamicObjectType (field type, column, default).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;

public class DynamicProperty implements kd.bos.dataentity.metadata.ISimpleProperty {
    private String name;
    private String alias;
    private String fieldType;
    private LocaleString displayName;
    private DynamicObjectType parent;
    private Object defaultValue;
    private boolean primaryKey;

    public DynamicProperty() { }

    // Stand-in internal: name, column (alias) and field type (text, long, int, decimal, date, boolean, combo, localetext, basedata, mulbasedata, entry).
    public DynamicProperty(String name, String alias, String fieldType) {
        this.name = name;
        this.alias = alias;
        this.fieldType = fieldType;
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(name) : displayName;
    }

    // Stand-in internal.
    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    // Stand-in internal.
    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    // Stand-in internal: the field type named in the metadata.
    public String getFieldType() {
        return fieldType;
    }

    // Stand-in internal.
    public Object getDefaultValue() {
        return defaultValue;
    }

    // Stand-in internal.
    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    // Stand-in internal.
    public boolean isPrimaryKey() {
        return primaryKey;
    }

    // Stand-in internal.
    public void setPrimaryKey(boolean primaryKey) {
        this.primaryKey = primaryKey;
    }

    @Override
    public String toString() {
        return name;
    }
}
