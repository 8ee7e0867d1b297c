// Stand-in for the platform class kd.bos.entity.datamodel.AbstractFormDataModel: the base of page models (the runner's host model extends it).
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements kd.bos.entity.datamodel.IDataModel {
    public AbstractFormDataModel() { }
    public void batchCreateNewEntryRow(String p0, kd.bos.entity.datamodel.TableValueSetter p1) {
        int[] rows = batchCreateNewEntryRow(p0, p1.getCount());
        beginInit();
        try {
            for (Object[] v : p1.values) {
                setValue((String) v[0], v[1], rows[(Integer) v[2]]);
            }
        } finally {
            endInit();
        }
    }
}
