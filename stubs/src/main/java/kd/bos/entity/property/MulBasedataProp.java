// Stand-in for the platform's kd.bos.entity.property.MulBasedataProp: a collection of references; each item holds the record under "fbasedataid".
package kd.bos.entity.property;

public class MulBasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private String baseEntityId;
    private kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType itemType;

    public MulBasedataProp() { }

    // Stand-in internal: the item type has "pkid" (fpkid), "fbasedataid" (a BasedataProp) and lives in table tableName.
    public MulBasedataProp(String name, String tableName, String baseEntityId) {
        super(name, tableName, "mulbasedata");
        this.baseEntityId = baseEntityId;
        kd.bos.entity.EntityType t = new kd.bos.entity.EntityType(name);
        t.setTableName(tableName);
        t.setParentColumn("fid");
        kd.bos.dataentity.metadata.dynamicobject.DynamicProperty pk =
                new kd.bos.dataentity.metadata.dynamicobject.DynamicProperty("pkid", "fpkid", "long");
        pk.setPrimaryKey(true);
        t.addProperty(pk);
        t.addProperty(new BasedataProp("fbasedataid", "fbasedataid", baseEntityId));
        this.itemType = t;
    }

    public kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType getItemType() {
        return itemType;
    }

    // Stand-in internal.
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }
}
