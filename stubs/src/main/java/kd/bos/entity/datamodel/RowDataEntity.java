// Stand-in for the platform class kd.bos.entity.datamodel.RowDataEntity: an entry row and its index.
package kd.bos.entity.datamodel;

public class RowDataEntity {
    private int rowIndex;
    private kd.bos.dataentity.entity.DynamicObject dataEntity;
    public RowDataEntity() { }
    public int getRowIndex() {
        return rowIndex;
    }
}
