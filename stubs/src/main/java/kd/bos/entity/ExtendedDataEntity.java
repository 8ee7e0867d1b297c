// Stand-in for the platform's kd.bos.entity.ExtendedDataEntity: a data object handed to validators and operation plug-ins.
package kd.bos.entity;

public class ExtendedDataEntity {
    private kd.bos.dataentity.entity.DynamicObject dataEntity;

    public ExtendedDataEntity() { }

    // Stand-in internal: wraps an object for the operation host.
    public ExtendedDataEntity(kd.bos.dataentity.entity.DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public String getBillNo() {
        return dataEntity != null && dataEntity.containsProperty("billno") ? dataEntity.getString("billno") : null;
    }

    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        return dataEntity;
    }
}
