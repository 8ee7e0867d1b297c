// Stand-in for the platform class kd.bos.list.plugin.AbstractListPlugin : a list plug-in; the runner's host calls its events.
package kd.bos.list.plugin;

public class AbstractListPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
    public AbstractListPlugin() { }
    /**
     * A value that is neither a String nor a String[] throws ClassCastException; the platform
     * method takes String varargs.
     */
    public void addClickListeners(Object p0) {
        if (p0 instanceof String[]) {
            super.addClickListeners((String[]) p0);
        } else {
            super.addClickListeners((String) p0);
        }
    }
    public void addItemClickListeners(Object p0) {
        for (String key : p0 instanceof String[] ? (String[]) p0 : new String[] { (String) p0 }) {
            super.addItemClickListeners(key);
        }
    }
    public void afterBindData(java.util.EventObject p0) {
    }
    public void afterCreateNewData(java.util.EventObject p0) {
    }
    public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs p0) {
    }
    public void afterQueryOfExport(kd.bos.form.events.AfterQueryOfExportEvent p0) {
    }
    public void beforeBindData(java.util.EventObject p0) {
    }
    public void beforeCreateListColumns(kd.bos.form.events.BeforeCreateListColumnsArgs p0) {
    }
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs p0) {
    }
    public void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent p0) {
    }
    public void billListHyperLinkClick(kd.bos.form.events.HyperLinkClickArgs p0) {
    }
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent p0) {
    }
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent p0) {
    }
    public void filterColumnSetFilter(kd.bos.form.events.SetFilterEvent p0) {
    }
    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent p0) {
    }
    public void filterContainerInit(kd.bos.form.events.FilterContainerInitArgs p0) {
    }
    public void filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs p0) {
    }
    /**
     * Narrows the result to BillList, so a key naming another control type throws
     * ClassCastException, whereas the platform's getControl is generic in its return type.
     */
    public kd.bos.list.BillList getControl(String p0) {
        return super.getControl(p0);
    }
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return super.getModel();
    }
    public kd.bos.form.IPageCache getPageCache() {
        return super.getPageCache();
    }
    public kd.bos.entity.datamodel.ListSelectedRowCollection getSelectedRows() {
        return ((kd.bos.list.IListView) getView()).getSelectedRows();
    }
    public kd.bos.form.IFormView getView() {
        return super.getView();
    }
    public void initialize() {
    }
    public void itemClick(kd.bos.form.control.events.ItemClickEvent p0) {
    }
    public void preOpenForm(kd.bos.form.events.PreOpenFormEventArgs p0) {
    }
    public void registerListener(java.util.EventObject p0) {
    }
    public void setFilter(kd.bos.form.events.SetFilterEvent p0) {
    }
    public void beforeShowBill(kd.bos.list.events.BeforeShowBillFormEvent p0) {
    }
    public void beforeCreateListDataProvider(kd.bos.form.events.BeforeCreateListDataProviderArgs p0) {
    }
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent p0) {
    }
}
