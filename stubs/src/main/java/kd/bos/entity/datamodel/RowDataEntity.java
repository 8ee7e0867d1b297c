// Stand-in for the platform class kd.bos.entity.datamodel.RowDataEntity (skeleton; members as the code uses them).
package kd.bos.entity.datamodel;

public class RowDataEntity {
    public RowDataEntity() { }
    public int getRowIndex() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
