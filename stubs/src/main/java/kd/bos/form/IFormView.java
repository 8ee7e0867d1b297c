// Stand-in for the platform class kd.bos.form.IFormView: a form page as its plug-ins see it (the runner's host implements it).
package kd.bos.form;

/**
 * Only declares the calls; what each does, including the three showConfirm and updateView
 * overloads, depends on the implementing host.
 */
public interface IFormView {
    void close();
    kd.bos.form.ActionResult getActionResult();
    <T> T getControl(String p0);
    kd.bos.form.FormShowParameter getFormShowParameter();
    kd.bos.entity.datamodel.IDataModel getModel();
    kd.bos.form.IPageCache getPageCache();
    kd.bos.form.IFormView getParentView();
    Object getService(Class p0);
    kd.bos.form.IFormView getViewNoPlugin(String p0);
    kd.bos.entity.operate.result.OperationResult invokeOperation(String p0);
    void invokeOperation(String p0, kd.bos.dataentity.OperateOption p1);
    void returnDataToParent(Object p0);
    void sendFormAction(kd.bos.form.IFormView p0);
    void setEnable(boolean p0, int p1, String... p2);
    void setEnable(boolean p0, String... p1);
    void setStatus(kd.bos.bill.OperationStatus p0);
    void setVisible(boolean p0, String... p1);
    void showConfirm(String p0, kd.bos.form.MessageBoxOptions p1, kd.bos.form.ConfirmCallBackListener p2);
    void showConfirm(String p0, kd.bos.form.MessageBoxOptions p1, kd.bos.form.ConfirmTypes p2, kd.bos.form.ConfirmCallBackListener p3);
    void showConfirm(String p0, String p1, kd.bos.form.MessageBoxOptions p2, kd.bos.form.ConfirmTypes p3, kd.bos.form.ConfirmCallBackListener p4, Object p5, String p6);
    void showErrorNotification(String p0);
    void showForm(Object p0);
    void showMessage(String p0);
    void showOperationResult(kd.bos.entity.operate.result.OperationResult p0);
    void showSuccessNotification(String p0);
    void showSuccessNotification(String p0, int p1);
    void showTipNotification(String p0);
    void updateControlMetadata(String p0, java.util.HashMap<String, Object> p1);
    void updateView();
    void updateView(String p0);
    void updateView(String p0, int p1);
}
