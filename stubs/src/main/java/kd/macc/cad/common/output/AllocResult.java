// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.output.AllocResult (result of the material-use allocation import).
package kd.macc.cad.common.output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AllocResult {
    private boolean success;
    /** Keys: "success", "false", "useAmountIsEmptyTip", "successQty" (count as a string). */
    private Map<String, String> reasonMap = new HashMap<>();
    private List<String[]> errorList = new ArrayList<>();
    private Long orgId;
    private boolean enableMulFactory;
    private Set<Long> costAccounts = new HashSet<>();
    private Set<Long> manuOrgIds = new HashSet<>();

    public AllocResult() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, String> getReasonMap() {
        return reasonMap;
    }

    public void setReasonMap(Map<String, String> reasonMap) {
        this.reasonMap = reasonMap;
    }

    public List<String[]> getErrorList() {
        return errorList;
    }

    public void setErrorList(List<String[]> errorList) {
        this.errorList = errorList;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public boolean getEnableMulFactory() {
        return enableMulFactory;
    }

    public void setEnableMulFactory(boolean enableMulFactory) {
        this.enableMulFactory = enableMulFactory;
    }

    public Set<Long> getCostAccounts() {
        return costAccounts;
    }

    public void setCostAccounts(Set<Long> costAccounts) {
        this.costAccounts = costAccounts;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }
}
