// Stand-in for the platform class kd.bos.entity.qing.QingMeta: the columns of an analytics (Qing) data set.
package kd.bos.entity.qing;

public class QingMeta {
    private final java.util.List<kd.bos.entity.qing.Field> columns = new java.util.ArrayList<>();

    public QingMeta() { }

    public void addColumn(kd.bos.entity.qing.Field p0) {
        columns.add(p0);
    }

    public java.util.List<kd.bos.entity.qing.Field> getColumns() {
        return columns;
    }
}
