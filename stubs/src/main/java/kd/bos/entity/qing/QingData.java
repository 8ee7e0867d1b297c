// Stand-in for the platform class kd.bos.entity.qing.QingData (skeleton; members as the code uses them).
package kd.bos.entity.qing;

public class QingData {
    public QingData() { }
    public void setDataindex(java.util.Map<String, Integer> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setRows(java.util.List<Object[]> p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
