// Stand-in for the platform class kd.bos.list.IListView: a list page (the runner's host implements it).
package kd.bos.list;

public interface IListView extends kd.bos.form.IFormView {
    kd.bos.list.ListModel getListModel();
    kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows();
    void refresh();
}
