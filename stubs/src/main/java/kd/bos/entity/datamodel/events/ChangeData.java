// Stand-in for the platform class kd.bos.entity.datamodel.events.ChangeData: one changed value (row, old, new, the row or header object).
package kd.bos.entity.datamodel.events;

public class ChangeData {
    private kd.bos.dataentity.entity.DynamicObject dataEntity;
    private Object newValue;
    private Object oldValue;
    private int rowIndex;
    public ChangeData() { }
    public kd.bos.dataentity.entity.DynamicObject getDataEntity() {
        return dataEntity;
    }
    public Object getNewValue() {
        return newValue;
    }
    public Object getOldValue() {
        return oldValue;
    }
    public int getRowIndex() {
        return rowIndex;
    }
}
