/*
 * Holds the five ids that identify a cost confirmation header (org, cost account, period, cost
 * center, cost object) and gives them value semantics, so the key can group confirmations in hash
 * maps or sets. The constructor turns null arguments into 0, so keys built from null and from 0
 * are equal. The setters do not do this, which is why hashCode and equals still handle null
 * fields.
 */
package kd.macc.sca.opplugin.calc;

/**
 * 成本确认表头分组键
 */
class CostConfirm_HeaderKey {

    /**
     * Each field starts at 0 and keeps that value when the constructor receives null for it.
     */
    private Long orgId = 0L;
    private Long costAccountId = 0L;
    private Long period = 0L;
    private Long costCenterId = 0L;
    private Long costObjectId = 0L;

    public CostConfirm_HeaderKey(Long orgId, Long costAccountId, Long period, Long costCenterId, Long costObjectId) {
        if (orgId != null) {
            this.orgId = orgId;
        }
        if (costAccountId != null) {
            this.costAccountId = costAccountId;
        }
        if (period != null) {
            this.period = period;
        }
        if (costCenterId != null) {
            this.costCenterId = costCenterId;
        }
        if (costObjectId != null) {
            this.costObjectId = costObjectId;
        }
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getPeriod() {
        return period;
    }

    public void setPeriod(Long period) {
        this.period = period;
    }

    public Long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(Long costCenterId) {
        this.costCenterId = costCenterId;
    }

    public Long getCostObjectId() {
        return costObjectId;
    }

    public void setCostObjectId(Long costObjectId) {
        this.costObjectId = costObjectId;
    }

    /**
     * Combines the five fields with the usual multiply-by-31 scheme over the same fields equals
     * compares, so equal keys hash alike; a null field contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((orgId == null) ? 0 : orgId.hashCode());
        result = prime * result + ((costAccountId == null) ? 0 : costAccountId.hashCode());
        result = prime * result + ((period == null) ? 0 : period.hashCode());
        result = prime * result + ((costCenterId == null) ? 0 : costCenterId.hashCode());
        result = prime * result + ((costObjectId == null) ? 0 : costObjectId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof also yields false for null, so no separate null check is needed; an instance
        // of a subclass can still compare equal.
        if (!(obj instanceof CostConfirm_HeaderKey)) {
            return false;
        }
        CostConfirm_HeaderKey other = (CostConfirm_HeaderKey) obj;
        return equalsValue(this.orgId, other.orgId) && equalsValue(this.costAccountId, other.costAccountId)
                && equalsValue(this.period, other.period) && equalsValue(this.costCenterId, other.costCenterId) && equalsValue(this.costObjectId, other.costObjectId);
    }

    @Override
    public String toString() {
        // Lists every field as name=value with a comma after each, including the last, e.g.
        // {orgId=1,costAccountId=2,period=3,costCenterId=4,costObjectId=5,}.
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("orgId").append("=").append(this.orgId).append(",");
        sb.append("costAccountId").append("=").append(this.costAccountId).append(",");
        sb.append("period").append("=").append(this.period).append(",");
        sb.append("costCenterId").append("=").append(this.costCenterId).append(",");
        sb.append("costObjectId").append("=").append(this.costObjectId).append(",");
        sb.append("}");
        return sb.toString();
    }
    
    
    /**
     * Null-safe comparison: two nulls are equal, null against a value is not, and otherwise the
     * first value's equals decides, which for Long compares by value.
     */
    private boolean equalsValue(Object first, Object second) {
        boolean flag;
        if (first == null) {
            flag = second == null;
        } else {
            flag = first.equals(second);
        }
        return flag;
    }
}
