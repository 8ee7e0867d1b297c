// Stand-in for the platform class kd.bos.entity.list.column.ColumnDesc (skeleton; members as the code uses them).
package kd.bos.entity.list.column;

public class ColumnDesc {
    public ColumnDesc() { }
    public String getKey() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
