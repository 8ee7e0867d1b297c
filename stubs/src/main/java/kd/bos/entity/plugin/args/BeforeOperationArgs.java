// Stand-in for the platform class kd.bos.entity.plugin.args.BeforeOperationArgs (skeleton; members as the code uses them).
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs extends java.util.EventObject {
    public BeforeOperationArgs(Object source) { super(source); }
    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.util.List<kd.bos.entity.ExtendedDataEntity> getValidExtDataEntities() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
