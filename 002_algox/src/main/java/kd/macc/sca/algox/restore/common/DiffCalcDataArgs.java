package kd.macc.sca.algox.restore.common;

import java.io.Serializable;
import java.util.Set;

/**
 * 差异分摊计算参数：组织、期间、成本账簿，默认子要素、接收错误信息的任务记录分录、金额精度和需要输出调试信息的成本对象
 */
public class DiffCalcDataArgs implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long periodId;
    private Long costaccountId;
    private Long defSubElementId;
    private Long taskEntryId;
    private int amtPrecision = 10;
    private Set<Long> debugCostObjectIds;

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
}
