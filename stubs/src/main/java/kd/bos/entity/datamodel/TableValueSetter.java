// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter (skeleton; members as the code uses them).
package kd.bos.entity.datamodel;

public class TableValueSetter {
    public TableValueSetter() { }
    public int getCount() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void set(String p0, Long p1, int p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
