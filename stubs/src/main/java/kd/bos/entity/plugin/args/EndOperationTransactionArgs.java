// Stand-in for the platform class kd.bos.entity.plugin.args.EndOperationTransactionArgs: the records an operation worked on, as its transaction ends.
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs extends java.util.EventObject {
    private final String operationKey;
    private final kd.bos.dataentity.entity.DynamicObject[] dataEntities;
    public EndOperationTransactionArgs(Object source) { this(source, null, new kd.bos.dataentity.entity.DynamicObject[0]); }

    // Stand-in internal: built by the operation host.
    public EndOperationTransactionArgs(Object source, String operationKey, kd.bos.dataentity.entity.DynamicObject[] dataEntities) {
        super(source);
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }
    public kd.bos.dataentity.entity.DynamicObject[] getDataEntities() {
        return dataEntities;
    }
    public String getOperationKey() {
        return operationKey;
    }
}
