// Stand-in for the platform class kd.bos.servicehelper.basedata.BaseDataServiceHelper (skeleton; members as the code uses them).
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
    public static kd.bos.dataentity.entity.DynamicObjectCollection getAccountingSysBizOrg(long p0, Long[] p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.orm.query.QFilter getBaseDataFilter(String p0, Long p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.orm.query.QFilter getBaseDataFilter(String p0, java.util.List<Long> p1, boolean p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public static kd.bos.dataentity.entity.DynamicObjectCollection queryBaseData(String p0, Long p1, kd.bos.orm.query.QFilter p2, String p3) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
