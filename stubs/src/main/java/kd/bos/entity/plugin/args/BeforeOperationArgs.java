// Stand-in for the platform class kd.bos.entity.plugin.args.BeforeOperationArgs: the records an operation is about to work on; the valid ones form a mutable list.
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs extends java.util.EventObject {
    private final kd.bos.dataentity.entity.DynamicObject[] dataEntities;
    private final java.util.List<kd.bos.entity.ExtendedDataEntity> validExtDataEntities;
    public BeforeOperationArgs(Object source) { this(source, new kd.bos.dataentity.entity.DynamicObject[0], new java.util.ArrayList<>()); }

    // Stand-in internal: built by the operation host.
    public BeforeOperationArgs(Object source, kd.bos.dataentity.entity.DynamicObject[] dataEntities, java.util.List<kd.bos.entity.ExtendedDataEntity> valid) {
        super(source);
        this.dataEntities = dataEntities;
        this.validExtDataEntities = valid;
    }
    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() {
        return dataEntities;
    }
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }
}
