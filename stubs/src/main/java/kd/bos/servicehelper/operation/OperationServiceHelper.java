// Stand-in for the platform class kd.bos.servicehelper.operation.OperationServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
    public static kd.bos.entity.operate.result.OperationResult executeOperate(String p0, String p1, Object p2, kd.bos.dataentity.OperateOption p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
