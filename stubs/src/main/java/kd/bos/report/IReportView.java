// Stand-in for the platform class kd.bos.report.IReportView: a report page (the runner's host implements it).
package kd.bos.report;

public interface IReportView extends kd.bos.form.IFormView {
    String getEntityId();
    kd.bos.form.FormShowParameter getFormShowParameter();
    kd.bos.entity.datamodel.IDataModel getModel();
    void setEnable(Object p0, String[] p1);
    void setVisible(Object p0, Object p1);
    void showErrorNotification(String p0);
    void showForm(Object p0);
    void showTipNotification(String p0);
    void updateView();
    void updateView(String p0);
}
