// Stand-in for the platform class kd.bos.servicehelper.operation.DeleteServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
    public static void delete(Object p0, Object p1) {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
