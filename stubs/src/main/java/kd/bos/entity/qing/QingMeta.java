// Stand-in for the platform class kd.bos.entity.qing.QingMeta (skeleton; members as the code uses them).
package kd.bos.entity.qing;

public class QingMeta {
    public QingMeta() { }
    public void addColumn(kd.bos.entity.qing.Field p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public java.util.List<kd.bos.entity.qing.Field> getColumns() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
