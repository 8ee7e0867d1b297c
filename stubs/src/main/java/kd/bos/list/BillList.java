// Stand-in for the platform class kd.bos.list.BillList (skeleton; members as the code uses them).
package kd.bos.list;

public class BillList extends kd.bos.form.control.Control {
    public BillList() { }
    public void clearSelection() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void refresh() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void selectAllRows() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setCellFieldValue(String p0, int p1, String p2) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
