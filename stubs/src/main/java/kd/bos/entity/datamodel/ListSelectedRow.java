// Stand-in for the platform class kd.bos.entity.datamodel.ListSelectedRow (skeleton; members as the code uses them).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    public ListSelectedRow() { }
    public String getBillNo() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getBillStatus() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getEntryPrimaryKeyValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public Object getPrimaryKeyValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
