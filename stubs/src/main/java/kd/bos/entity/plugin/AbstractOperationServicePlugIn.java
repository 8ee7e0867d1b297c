// Stand-in for the platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn: a server-side operation plug-in; the operation host calls its events in order.
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
    private kd.bos.entity.operate.result.OperationResult operationResult;

    public AbstractOperationServicePlugIn() { }
    public void beforeExecuteOperationTransaction(kd.bos.entity.plugin.args.BeforeOperationArgs p0) {
    }
    public void beginOperationTransaction(kd.bos.entity.plugin.args.BeginOperationTransactionArgs p0) {
    }
    public void endOperationTransaction(kd.bos.entity.plugin.args.EndOperationTransactionArgs p0) {
    }
    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        return operationResult;
    }
    public void onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs p0) {
    }
    public void onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs p0) {
    }
    public void onReturnOperation(kd.bos.entity.plugin.args.ReturnOperationArgs p0) {
    }
}
