// Stand-in for the platform class kd.bos.form.plugin.AbstractFormPlugin: a form plug-in bound to its page by the runner's host; event methods are no-ops to override.
package kd.bos.form.plugin;

public class AbstractFormPlugin {
    private kd.bos.form.IFormView view;

    public AbstractFormPlugin() { }
    public void addClickListeners(String... p0) {
        for (String key : p0) {
            kd.bos.stub.runner.FormView.of(view).listenClick(key, this);
        }
    }
    public void addItemClickListeners(String p0) {
        kd.bos.stub.runner.FormView.of(view).control(p0, kd.bos.form.control.Toolbar.class).addItemClickListener(this);
    }
    public void afterBindData(java.util.EventObject p0) {
    }
    public void afterCreateNewData(java.util.EventObject p0) {
    }
    public void afterDoOperation(kd.bos.form.events.AfterDoOperationEventArgs p0) {
    }
    public void beforeBindData(java.util.EventObject p0) {
    }
    public void beforeClick(kd.bos.form.control.events.BeforeClickEvent p0) {
    }
    public void beforeClosed(kd.bos.form.events.BeforeClosedEvent p0) {
    }
    public void beforeDoOperation(kd.bos.form.events.BeforeDoOperationEventArgs p0) {
    }
    public void click(java.util.EventObject p0) {
    }
    public void confirmCallBack(kd.bos.form.events.MessageBoxClosedEvent p0) {
    }
    public <T> T getControl(String p0) {
        return view.getControl(p0);
    }
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return view.getModel();
    }
    public kd.bos.form.IPageCache getPageCache() {
        return view.getPageCache();
    }
    public kd.bos.form.IFormView getView() {
        return view;
    }
    public void initialize() {
    }
    public void itemClick(kd.bos.form.control.events.ItemClickEvent p0) {
    }
    public void propertyChanged(kd.bos.entity.datamodel.events.PropertyChangedArgs p0) {
    }
    public void registerListener(java.util.EventObject p0) {
    }
    public void beforeItemClick(kd.bos.form.control.events.BeforeItemClickEvent p0) {
    }
    public void createNewData(kd.bos.entity.datamodel.events.BizDataEventArgs p0) {
    }
}
