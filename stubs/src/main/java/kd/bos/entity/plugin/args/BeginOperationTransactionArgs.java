// Stand-in for the platform class kd.bos.entity.plugin.args.BeginOperationTransactionArgs: the records an operation works on, as its transaction begins.
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs extends java.util.EventObject {
    private final String operationKey;
    private final kd.bos.dataentity.entity.DynamicObject[] dataEntities;
    public BeginOperationTransactionArgs(Object source) { this(source, null, new kd.bos.dataentity.entity.DynamicObject[0]); }

    // Stand-in internal: built by the operation host.
    public BeginOperationTransactionArgs(Object source, String operationKey, kd.bos.dataentity.entity.DynamicObject[] dataEntities) {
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
