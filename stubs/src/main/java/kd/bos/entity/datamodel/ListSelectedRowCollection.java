// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRowCollection (skeleton; members as the code uses them).
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection extends java.util.ArrayList<kd.bos.entity.datamodel.ListSelectedRow> {
    public ListSelectedRowCollection() { }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getBillListSelectedRowCollection() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object[] getEntryPrimaryKeyValues() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object[] getPrimaryKeyValues() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
