// Stand-in for the platform class kd.bos.entity.qing.IQingDataProvider (skeleton; members as the code uses them).
package kd.bos.entity.qing;

public interface IQingDataProvider {
    default kd.bos.entity.qing.QingData getData(String p0, int p1, int p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default kd.bos.entity.qing.QingMeta getMeta(String p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
