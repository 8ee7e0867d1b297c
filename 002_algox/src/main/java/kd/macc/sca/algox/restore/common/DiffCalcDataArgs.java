/*
 * Holds the inputs of one difference allocation run. DiffCalcTask.doTask fills it from the task's
 * JSON parameter and hands the same object to the engine's check and then to its calc. taskEntryId
 * is set only after the check passes, so it is null during the check.
 */
package kd.macc.sca.algox.restore.common;

import java.io.Serializable;
import java.util.Set;

/**
 * 差异分摊计算参数：组织、期间、成本账簿、币别，默认子要素、接收错误信息的任务记录分录、金额精度、需要输出调试信息的成本对象，
 * 以及任务记录、计算报告、检查报告的id
 */
public class DiffCalcDataArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long periodId;
    private Long costaccountId;
    private Long defSubElementId;
    /**
     * Primary key of the task record's step-1 entry; DiffCalcHelper.insertCalcErrorInfo does
     * nothing to the task record when it is null.
     */
    private Long taskEntryId;
    /**
     * Defaults to 10 when no setter call changes it; doTask does not set it.
     */
    private int amtPrecision = 10;
    /**
     * Null means no cost object gets debug output, as DiffCalcHelper.isCostobjectDebug checks for
     * null before contains.
     */
    private Set<Long> debugCostObjectIds;
    private Long currencyId;
    private Long taskRecordId;
    private Long calcReportId;
    private Long checkReportId;
    /**
     * Filled with optString, so a missing appNum key gives an empty string rather than null.
     */
    private String appNum;

    public DiffCalcDataArgs() {
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Long getCostaccountId() {
        return costaccountId;
    }

    public void setCostaccountId(Long costaccountId) {
        this.costaccountId = costaccountId;
    }

    public Long getDefSubElementId() {
        return defSubElementId;
    }

    public void setDefSubElementId(Long defSubElementId) {
        this.defSubElementId = defSubElementId;
    }

    public Long getTaskEntryId() {
        return taskEntryId;
    }

    public void setTaskEntryId(Long taskEntryId) {
        this.taskEntryId = taskEntryId;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    public void setAmtPrecision(int amtPrecision) {
        this.amtPrecision = amtPrecision;
    }

    public Set<Long> getDebugCostObjectIds() {
        return debugCostObjectIds;
    }

    public void setDebugCostObjectIds(Set<Long> debugCostObjectIds) {
        this.debugCostObjectIds = debugCostObjectIds;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getTaskRecordId() {
        return taskRecordId;
    }

    public void setTaskRecordId(Long taskRecordId) {
        this.taskRecordId = taskRecordId;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCheckReportId() {
        return checkReportId;
    }

    public void setCheckReportId(Long checkReportId) {
        this.checkReportId = checkReportId;
    }

    public String getAppNum() {
        return appNum;
    }

    public void setAppNum(String appNum) {
        this.appNum = appNum;
    }
}
