// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper: runs an entity operation bound in its metadata on stored records or given objects.
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
    /** (opKey, entity id, primary keys Object[] or DynamicObject[], option). */
    public static kd.bos.entity.operate.result.OperationResult executeOperate(String p0, String p1, Object p2, kd.bos.dataentity.OperateOption p3) {
        return kd.bos.stub.runner.OperationHost.execute(p0, p1, p2, p3);
    }
}
