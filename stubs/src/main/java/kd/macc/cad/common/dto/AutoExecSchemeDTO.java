// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.dto.AutoExecSchemeDTO (one run of an auto-execution scheme).
package kd.macc.cad.common.dto;

import java.util.List;

public class AutoExecSchemeDTO {
    private String appnum;
    private Long executor;
    /** Rows of [business type, operation number]. */
    private List<String[]> entityAndOperKeyList;
    /** Rows of [org id, cost account id, user id]. */
    private List<Long[]> orgCostAccountUserList;
    private final SchemeLog schemeLog = new SchemeLog();

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public Long getExecutor() {
        return executor;
    }

    public void setExecutor(Long executor) {
        this.executor = executor;
    }

    public List<String[]> getEntityAndOperKeyList() {
        return entityAndOperKeyList;
    }

    public void setEntityAndOperKeyList(List<String[]> entityAndOperKeyList) {
        this.entityAndOperKeyList = entityAndOperKeyList;
    }

    public List<Long[]> getOrgCostAccountUserList() {
        return orgCostAccountUserList;
    }

    public void setOrgCostAccountUserList(List<Long[]> orgCostAccountUserList) {
        this.orgCostAccountUserList = orgCostAccountUserList;
    }

    public SchemeLog getSchemeLog() {
        return schemeLog;
    }
}
