// Stand-in for the platform's kd.bos.entity.property.BasedataProp: a reference to a record of another entity, held as that record.
package kd.bos.entity.property;

public class BasedataProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    private String baseEntityId;
    private kd.bos.entity.MainEntityType complexType;

    public BasedataProp() { }

    // Stand-in internal.
    public BasedataProp(String name, String alias, String baseEntityId) {
        super(name, alias, "basedata");
        this.baseEntityId = baseEntityId;
    }

    // Stand-in internal.
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
        this.complexType = null;
    }

    public void setComplexType(kd.bos.entity.MainEntityType complexType) {
        this.complexType = complexType;
    }

    // Stand-in internal: the referenced entity's type.
    public kd.bos.entity.MainEntityType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = kd.bos.entity.EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }
}
