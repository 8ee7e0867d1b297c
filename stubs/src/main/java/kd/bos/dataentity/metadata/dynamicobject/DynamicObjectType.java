// Stand-in for the platform's kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType: the type of a DynamicObject (entity, entry row or query row).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements kd.bos.dataentity.metadata.IDataEntityType {
    private String name;
    private String tableName;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private DynamicObjectType parent;

    public DynamicObjectType() { }

    // Stand-in internal: used by kd.bos.stub to build types from metadata and query results.
    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    // Stand-in internal: the table of the type (null for types without storage).
    public String getTableName() {
        return tableName;
    }

    // Stand-in internal.
    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    /** The type holding this one (the entity of an entry type); null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    // Stand-in internal.
    public void setParent(DynamicObjectType parent) {
        this.parent = parent;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    // Stand-in internal: adds a property and makes this type its parent.
    public void addProperty(DynamicProperty prop) {
        prop.setParent(this);
        properties.add(prop);
    }

    // Stand-in internal: the primary key property, if any.
    public DynamicProperty getPrimaryKey() {
        for (IDataEntityProperty p : properties) {
            if (p instanceof DynamicProperty && ((DynamicProperty) p).isPrimaryKey()) {
                return (DynamicProperty) p;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
