package kd.macc.sca.algox.restore.common;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异分摊合法性检查结果：是否通过，以及未通过的说明
 */
public class DiffCalcResult {

    private boolean success = true;

    private List<String> errorMsgs = new ArrayList<>(10);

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

    @Override
    public String toString() {
        return "DiffCalcResult [success=" + success + ", errorMsgs=" + errorMsgs + "]";
    }
}
