// Stand-in for the platform class kd.bos.entity.plugin.args.EndOperationTransactionArgs (skeleton; members as the code uses them).
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs extends java.util.EventObject {
    public EndOperationTransactionArgs(Object source) { super(source); }
    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getOperationKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
