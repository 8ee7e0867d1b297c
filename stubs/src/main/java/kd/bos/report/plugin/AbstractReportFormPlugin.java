// Stand-in for the platform class kd.bos.report.plugin.AbstractReportFormPlugin : a report form plug-in; the runner's host calls its events.
package kd.bos.report.plugin;

public class AbstractReportFormPlugin extends kd.bos.form.plugin.AbstractFormPlugin {
    public AbstractReportFormPlugin() { }
    public void addClickListeners(String[] p0) {
        super.addClickListeners(p0);
    }
    public void addItemClickListeners(String p0) {
        super.addItemClickListeners(p0);
    }
    public void afterBindData(java.util.EventObject p0) {
    }
    public void afterCreateColumn(kd.bos.report.events.CreateColumnEvent p0) {
    }
    public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs p0) {
    }
    public void afterQuery(kd.bos.entity.report.ReportQueryParam p0) {
    }
    public void beforeBindData(java.util.EventObject p0) {
    }
    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent p0) {
    }
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs p0) {
    }
    public void beforeQuery(kd.bos.entity.report.ReportQueryParam p0) {
    }
    public void click(java.util.EventObject p0) {
    }
    public void closedCallBack(kd.bos.form.events.ClosedCallBackEvent p0) {
    }
    public void filterContainerBeforeF7Select(kd.bos.form.field.events.BeforeFilterF7SelectEvent p0) {
    }
    protected void filterContainerInit(kd.bos.form.control.events.FilterContainerInitEvent p0, kd.bos.entity.report.ReportQueryParam p1) {
    }
    public void formatDisplayFilterField(kd.bos.report.events.FormatShowFilterEvent p0) {
    }
    public <T> T getControl(String p0) {
        return super.getControl(p0);
    }
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return super.getModel();
    }
    protected kd.bos.entity.report.ReportQueryParam getQueryParam() {
        // Read through the runner's FormView wrapper of the page rather than from the page's own
        // model.
        return kd.bos.stub.runner.FormView.of(getView()).reportQueryParam();
    }
    public kd.bos.report.IReportView getView() {
        return (kd.bos.report.IReportView) super.getView();
    }
    public void initDefaultQueryParam(kd.bos.entity.report.ReportQueryParam p0) {
    }
    public void initialize() {
    }
    public void itemClick(kd.bos.form.control.events.ItemClickEvent p0) {
    }
    public void packageData(kd.bos.entity.datamodel.events.PackageDataEvent p0) {
    }
    public void processRowData(String p0, kd.bos.dataentity.entity.DynamicObjectCollection p1, kd.bos.entity.report.ReportQueryParam p2) {
    }
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs p0) {
    }
    public void registerListener(java.util.EventObject p0) {
    }
    public boolean verifyQuery(kd.bos.entity.report.ReportQueryParam p0) {
        return true;
    }
}
