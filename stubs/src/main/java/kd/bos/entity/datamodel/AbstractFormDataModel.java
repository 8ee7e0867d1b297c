// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel (skeleton; members as the code uses them).
package kd.bos.entity.datamodel;

public class AbstractFormDataModel implements kd.bos.entity.datamodel.IDataModel {
    public AbstractFormDataModel() { }
    public void batchCreateNewEntryRow(String p0, kd.bos.entity.datamodel.TableValueSetter p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
