// Stand-in for the platform class kd.bos.form.FormShowParameter: what a form is opened with (id, app, status, custom params, close callback).
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;

/**
 * Holds a form's opening settings in plain fields; status starts at ADDNEW with the title shown,
 * and custom params keep insertion order, while setCustomParams replaces all of them and null
 * clears them.
 */
public class FormShowParameter {
    private String formId;
    private String appId;
    private String caption;
    private String parentFormId;
    private String parentPageId;
    private String pageId;
    private boolean showTitle = true;
    private OperationStatus status = OperationStatus.ADDNEW;
    private CloseCallBack closeCallBack;
    private final OpenStyle openStyle = new OpenStyle();
    private final Map<String, Object> customParams = new LinkedHashMap<>();

    public FormShowParameter() { }
    public String getAppId() {
        return appId;
    }
    public Object getCustomParam(String p0) {
        return customParams.get(p0);
    }
    public java.util.Map<String, Object> getCustomParams() {
        return customParams;
    }
    public String getFormId() {
        return formId;
    }
    public kd.bos.form.OpenStyle getOpenStyle() {
        return openStyle;
    }
    public String getParentFormId() {
        return parentFormId;
    }
    public String getParentPageId() {
        return parentPageId;
    }
    public kd.bos.bill.OperationStatus getStatus() {
        return status;
    }
    public int getStatusValue() {
        return status.getValue();
    }
    public void setCaption(String p0) {
        this.caption = p0;
    }
    public void setCloseCallBack(kd.bos.form.CloseCallBack p0) {
        this.closeCallBack = p0;
    }
    public void setCustomParam(String p0, Object p1) {
        customParams.put(p0, p1);
    }
    public void setCustomParams(java.util.Map<String, Object> p0) {
        customParams.clear();
        if (p0 != null) {
            customParams.putAll(p0);
        }
    }
    public void setFormId(String p0) {
        this.formId = p0;
    }
    public void setParentFormId(String p0) {
        this.parentFormId = p0;
    }
    public void setShowTitle(boolean p0) {
        this.showTitle = p0;
    }
    public void setStatus(kd.bos.bill.OperationStatus p0) {
        this.status = p0;
    }
}
