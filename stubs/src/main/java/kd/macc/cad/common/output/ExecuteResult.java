// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.output.ExecuteResult (result of the manufacturing-fee bill import).
package kd.macc.cad.common.output;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class ExecuteResult {
    /** Success messages; the summary is under key "Success". */
    private Map<String, String> successInfo = new LinkedHashMap<>();
    /** Failure messages. */
    private Map<String, String> falseInfo = new LinkedHashMap<>();
    private int successQty;
    /** Tip about imported bills left unsubmitted; empty when none. */
    private String submitTip = "";
    /** Tip about imported bills left unaudited; empty when none. */
    private String aduitTip = "";

    public ExecuteResult() {
    }

    /** The import succeeded when no failure was recorded. */
    public boolean isSuccess() {
        return falseInfo == null || falseInfo.isEmpty();
    }

    public Map<String, String> getSuccessInfo() {
        return successInfo;
    }

    public Map<String, String> getFalseInfo() {
        return falseInfo;
    }

    public void setFalseInfo(Map<String, String> falseInfo) {
        this.falseInfo = falseInfo;
    }

    public int getSuccessQty() {
        return successQty;
    }

    /** Counts bills the import created. */
    public void addSuccessQty(int qty) {
        successQty += qty;
    }

    public String getSubmitTip() {
        return submitTip;
    }

    public String getAduitTip() {
        return aduitTip;
    }

    /** Shows the first success message, or the first failure message, as a notification. */
    public void showNotificationSample(IFormView view) {
        if (isSuccess()) {
            if (!successInfo.isEmpty()) {
                view.showSuccessNotification(successInfo.values().iterator().next());
            }
        } else {
            view.showErrorNotification(falseInfo.values().iterator().next());
        }
    }
}
