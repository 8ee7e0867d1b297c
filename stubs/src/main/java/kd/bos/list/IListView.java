// Stand-in for the platform class kd.bos.list.IListView (skeleton; members as the code uses them).
package kd.bos.list;

public interface IListView extends kd.bos.form.IFormView {
    default kd.bos.list.ListModel getListModel() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    default void refresh() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
