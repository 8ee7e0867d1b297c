// Stand-in for the platform class kd.bos.bill.AbstractBillPlugIn : a bill (document) plug-in; the runner's host calls its events.
package kd.bos.bill;

public class AbstractBillPlugIn extends kd.bos.form.plugin.AbstractFormPlugin {
    public AbstractBillPlugIn() { }
    public void addClickListeners(String... p0) {
        super.addClickListeners(p0);
    }
    public void addItemClickListeners(String... p0) {
        for (String key : p0) {
            super.addItemClickListeners(key);
        }
    }
    public void afterAddRow(kd.bos.entity.datamodel.events.AfterAddRowEventArgs p0) {
    }
    public void afterBindData(java.util.EventObject p0) {
    }
    public void afterCopyData(java.util.EventObject p0) {
    }
    public void afterCreateNewData(java.util.EventObject p0) {
    }
    public void afterDeleteRow(kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs p0) {
    }
    public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs p0) {
    }
    public void afterLoadData(java.util.EventObject p0) {
    }
    public void beforeBindData(java.util.EventObject p0) {
    }
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs p0) {
    }
    public void beforeImportData(kd.bos.entity.datamodel.events.BeforeImportDataEventArgs p0) {
    }
    public void click(java.util.EventObject p0) {
    }
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent p0) {
    }
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent p0) {
    }
    public <T> T getControl(String p0) {
        return super.getControl(p0);
    }
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return super.getModel();
    }
    public kd.bos.form.IPageCache getPageCache() {
        return super.getPageCache();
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
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs p0) {
    }
    /** A bill plug-in hears the clicks on the bill's main toolbar. */
    public void registerListener(java.util.EventObject p0) {
        addItemClickListeners("tbmain");
    }
    public void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent p0) {
    }
    public void initImportData(kd.bos.entity.datamodel.events.InitImportDataEventArgs p0) {
    }
    public void afterImportData(kd.bos.entity.datamodel.events.ImportDataEventArgs p0) {
    }
    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent p0) {
    }
    public void getEntityType(kd.bos.entity.datamodel.events.GetEntityTypeEventArgs p0) {
    }
}
