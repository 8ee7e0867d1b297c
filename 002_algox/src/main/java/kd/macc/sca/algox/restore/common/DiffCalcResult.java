/*
 * Collects the outcome of one check or calc run. success starts true and only addErrorMsg sets it
 * to false, with no way to set it back, so one error fails the whole result. Remind messages and
 * the three counts do not affect success. DiffCalcTask reads the message list sizes and counts
 * into the result page parameter.
 */
package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异分摊的结果：合法性检查不通过和需要提醒的说明，计算成功的成本对象数、成本中心数和失败的成本中心数
 */
public class DiffCalcResult {

    private boolean success = true;

    private List<String> errorMsgs = new ArrayList<>(10);

    private List<String> remindMsgs = new ArrayList<>(10);

    /**
     * The counts start at 0 and change only through their setters.
     */
    private int successCoCount;

    private int successCcCount;

    private int failCcCount;

    public boolean isSuccess() {
        return success;
    }

    public void addErrorMsg(String errorMsg) {
        this.success = false;
        this.errorMsgs.add(errorMsg);
    }

    public List<String> getErrorMsgs() {
        return errorMsgs;
    }

    /**
     * 提醒不影响计算
     */
    public void addRemindMsg(String remindMsg) {
        this.remindMsgs.add(remindMsg);
    }

    public List<String> getRemindMsgs() {
        return remindMsgs;
    }

    public int getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(int successCoCount) {
        this.successCoCount = successCoCount;
    }

    public int getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(int successCcCount) {
        this.successCcCount = successCcCount;
    }

    public int getFailCcCount() {
        return failCcCount;
    }

    public void setFailCcCount(int failCcCount) {
        this.failCcCount = failCcCount;
    }

    @Override
    public String toString() {
        return "DiffCalcResult [success=" + success + ", errorMsgs=" + errorMsgs + ", remindMsgs=" + remindMsgs
                + ", successCoCount=" + successCoCount + ", successCcCount=" + successCcCount + ", failCcCount=" + failCcCount + "]";
    }
}
