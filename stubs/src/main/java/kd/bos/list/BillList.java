// Stand-in for the platform class kd.bos.list.BillList: the grid of a list page (its rows, the picked rows, cell texts); the runner's list page holds the state.
package kd.bos.list;

public class BillList extends kd.bos.form.control.Control {
    public BillList() { }
    private kd.bos.stub.runner.ListPage page() {
        return kd.bos.stub.runner.ListPage.of(view());
    }
    public void clearSelection() {
        page().select(new int[0]);
    }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getCurrentListAllRowCollection() {
        return page().allRows();
    }
    public kd.bos.entity.datamodel.ListSelectedRow getCurrentSelectedRowInfo() {
        return page().focused();
    }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view()).getSelectedRows();
    }
    public void refresh() {
        kd.bos.stub.runner.ListPage.refresh(view());
    }
    public void selectAllRows() {
        page().selectAll();
    }
    public void setCellFieldValue(String p0, int p1, String p2) {
        page().setCell(p0, p1, p2);
    }
}
