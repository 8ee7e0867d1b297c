// Stand-in for the platform class kd.bos.entity.plugin.AbstractOperationServicePlugIn (skeleton; members as the code uses them).
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
    public AbstractOperationServicePlugIn() { }
    public void beforeExecuteOperationTransaction(kd.bos.entity.plugin.args.BeforeOperationArgs p0) {
    }
    public void beginOperationTransaction(kd.bos.entity.plugin.args.BeginOperationTransactionArgs p0) {
    }
    public void endOperationTransaction(kd.bos.entity.plugin.args.EndOperationTransactionArgs p0) {
    }
    public kd.bos.entity.operate.result.OperationResult getOperationResult() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void onAddValidators(kd.bos.entity.plugin.AddValidatorsEventArgs p0) {
    }
    public void onPreparePropertys(kd.bos.entity.plugin.PreparePropertysEventArgs p0) {
    }
    public void onReturnOperation(kd.bos.entity.plugin.args.ReturnOperationArgs p0) {
    }
}
