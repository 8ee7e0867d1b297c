// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityState: whether an object came from the database, and which properties were assigned.
package kd.bos.dataentity.entity;

import java.util.BitSet;

import kd.bos.dataentity.metadata.DataEntityPropertyCollection;

public class DataEntityState {
    private boolean fromDatabase;
    private DataEntityPropertyCollection properties;
    private BitSet dirty;

    public DataEntityState() { }

    DataEntityState(DataEntityPropertyCollection properties, BitSet dirty) {
        this.properties = properties;
        this.dirty = dirty;
    }

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    // Stand-in internal: set when an object is loaded or saved.
    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void setDirty(kd.bos.dataentity.metadata.ISimpleProperty prop, boolean value) {
        if (properties == null) {
            properties = new DataEntityPropertyCollection();
        }
        if (dirty == null) {
            dirty = new BitSet();
        }
        int index = properties.indexOf(prop);
        if (index < 0) {
            throw new IllegalArgumentException("Property " + (prop == null ? null : prop.getName()) + " is not a property of this entity");
        }
        dirty.set(index, value);
    }

    // Stand-in internal: whether the property was marked as assigned.
    public boolean isDirty(kd.bos.dataentity.metadata.ISimpleProperty prop) {
        int index = properties == null ? -1 : properties.indexOf(prop);
        return index >= 0 && dirty != null && dirty.get(index);
    }
}
