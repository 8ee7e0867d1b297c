// Stand-in for the platform class kd.bos.entity.datamodel.IDataModel: the data of a form page (the runner's host implements it).
package kd.bos.entity.datamodel;

public interface IDataModel {
    int[] batchCreateNewEntryRow(String p0, int p1);
    void beginInit();
    int createNewEntryRow(String p0);
    void deleteEntryData(String p0);
    void deleteEntryRow(String p0, int p1);
    void deleteEntryRows(String p0, int[] p1);
    void endInit();
    boolean getDataChanged();
    kd.bos.dataentity.entity.DynamicObject getDataEntity();
    kd.bos.dataentity.entity.DynamicObject getDataEntity(boolean p0);
    kd.bos.entity.MainEntityType getDataEntityType();
    int getEntryCurrentRowIndex(String p0);
    kd.bos.dataentity.entity.DynamicObjectCollection getEntryEntity(String p0);
    int getEntryRowCount(String p0);
    kd.bos.dataentity.entity.DynamicObject getEntryRowEntity(String p0, int p1);
    Object getValue(String p0);
    Object getValue(String p0, int p1);
    void setDataChanged(Object p0);
    void setValue(String p0, Object p1);
    void setValue(String p0, Object p1, int p2);
}
