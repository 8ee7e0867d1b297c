// Stand-in for the platform's kd.bos.dataentity.serialization.DynamicObjectSerializationBinder: the type a serializer reads objects as.
package kd.bos.dataentity.serialization;

public class DynamicObjectSerializationBinder {
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type;
    private boolean onlyDbProperty;

    public DynamicObjectSerializationBinder() { }

    /** Bound to a DynamicObjectType (a MainEntityType included). */
    public DynamicObjectSerializationBinder(Object type) {
        this.type = (kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType) type;
    }

    public void setOnlyDbProperty(boolean onlyDbProperty) {
        this.onlyDbProperty = onlyDbProperty;
    }

    kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType type() {
        return type;
    }
}
