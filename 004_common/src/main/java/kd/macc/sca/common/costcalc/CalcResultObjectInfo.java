/*
 * Accumulates figures for one cost object: the quantity and overhead totals start at zero and grow
 * through add methods, while the cost object and cost center IDs are written only while the
 * current value is empty. bizStatus defaults to "A" and productType to "C". getEndQty derives the
 * closing quantity from the start, plan and finish totals, and Serializable lets instances be
 * passed whole between processes.
 */
package kd.macc.sca.common.costcalc;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.macc.cad.common.utils.CadEmptyUtils;

public class CalcResultObjectInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * 核算对象
     */
    private long costObjectId;

    /** 物料 */
    private long materialId;
    /** 重量 */
    private java.math.BigDecimal weight = BigDecimal.ZERO;
    /** 业务状态 */
    private java.lang.String bizStatus = "A";
    /** 产品组 */
    private Long productgroupId;

    /** 归集范围 */
    private long costCenterId;

    /** 期初数量 */
    private java.math.BigDecimal startQty = BigDecimal.ZERO;
    /** 标准数量 */
    private java.math.BigDecimal stdQty = BigDecimal.ZERO;
    /** 合计数量 */
    private java.math.BigDecimal totalQty = BigDecimal.ZERO;
    /** 计划数量 */
    private java.math.BigDecimal planQty = BigDecimal.ZERO;
    /** 完工数量 */
    private java.math.BigDecimal finishQty = BigDecimal.ZERO;

    /** 制费期初数量 */
    private java.math.BigDecimal mfgStartQty = BigDecimal.ZERO;
    /** 制费期初金额 */
    private java.math.BigDecimal mfgStartAmt = BigDecimal.ZERO;

    /** 累计差异数量 */
    private java.math.BigDecimal totalDiffQty = BigDecimal.ZERO;
    /** 累计差异金额 */
    private java.math.BigDecimal totalDiffAmt = BigDecimal.ZERO;

    /** 产品类型 */
    private String productType = "C";

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(long costCenterId) {
        // Written only while the current ID counts as empty by CadEmptyUtils.isEmpty, so once an
        // ID is set, later calls with a different ID are ignored and the first one stays.
        if (CadEmptyUtils.isEmpty(this.costCenterId)) {
            this.costCenterId = costCenterId;
        }
    }

    public BigDecimal getStartQty() {
        return startQty;
    }

    /**
     * Returns the argument, not the new total: with startQty 10, adding 4 makes the field 14 but
     * returns 4; a null argument leaves the total unchanged.
     */
    public BigDecimal addStartQty(BigDecimal startQty) {
        this.startQty = addBigDecimal(this.startQty, startQty);
        return startQty;
    }

    public BigDecimal getStdQty() {
        return stdQty;
    }

    public BigDecimal addStdQty(BigDecimal stdQty) {
        this.stdQty = addBigDecimal(this.stdQty, stdQty);
        return stdQty;
    }

    public BigDecimal getTotalQty() {
        return totalQty;
    }

    public BigDecimal addTotalQty(BigDecimal totalQty) {
        this.totalQty = addBigDecimal(this.totalQty, totalQty);
        return totalQty;
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    public BigDecimal addPlanQty(BigDecimal planQty) {
        this.planQty = addBigDecimal(this.planQty, planQty);
        return planQty;
    }

    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public BigDecimal addFinishQty(BigDecimal finishQty) {
        this.finishQty = addBigDecimal(this.finishQty, finishQty);
        return finishQty;
    }

    public long getCostObjectId() {
        return costObjectId;
    }

    /**
     * Same write-once rule as setCostCenterId: after the first non-empty ID, further calls do
     * nothing.
     */
    public void setCostObjectId(long costObjectId) {
        if (CadEmptyUtils.isEmpty(this.costObjectId)) {
            this.costObjectId = costObjectId;
        }
    }

    public BigDecimal getTotalDiffQty() {
        return totalDiffQty;
    }

    public BigDecimal getTotalDiffAmt() {
        return totalDiffAmt;
    }

    /**
     * A null argument is skipped, so the total keeps its value rather than being reset.
     */
    public void addTotalDiffQty(BigDecimal totalDiffQty) {
        if (totalDiffQty != null) {
            this.totalDiffQty = addBigDecimal(this.totalDiffQty, totalDiffQty);
        }
    }

    public void addTotalDiffAmt(BigDecimal totalDiffAmt) {
        if (totalDiffAmt != null) {
            this.totalDiffAmt = addBigDecimal(this.totalDiffAmt, totalDiffAmt);
        }
    }

    public BigDecimal getMfgStartQty() {
        return mfgStartQty;
    }

    public void addMfgStartQty(BigDecimal mfgStartQty) {
        if (mfgStartQty != null) {
            this.mfgStartQty = addBigDecimal(this.mfgStartQty, mfgStartQty);
        }
    }

    public BigDecimal getMfgStartAmt() {
        return mfgStartAmt;
    }

    public void addMfgStartAmt(BigDecimal mfgStartAmt) {
        if (mfgStartAmt != null) {
            this.mfgStartAmt = addBigDecimal(this.mfgStartAmt, mfgStartAmt);
        }
    }

    public java.math.BigDecimal getWeight() {
        return weight;
    }

    /**
     * Unlike the add methods this accepts null, so getWeight can return null after a null is set.
     */
    public void setWeight(java.math.BigDecimal weight) {
        this.weight = weight;
    }

    public java.lang.String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(java.lang.String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Long getProductgroupId() {
        return productgroupId;
    }

    public void setProductgroupId(Long productgroupId) {
        this.productgroupId = productgroupId;
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    /**
     * Null counts as zero: both null gives ZERO, one null gives the other operand, e.g. 10 plus
     * null gives 10.
     */
    private BigDecimal addBigDecimal(BigDecimal d1, BigDecimal d2) {
        if (d1 == null && d2 == null) {
            return BigDecimal.ZERO;
        }
        if (d1 == null) {
            return d2;
        }
        if (d2 == null) {
            return d1;
        }
        return d1.add(d2);
    }

    /**
     * Closing quantity = start + plan − finish, e.g. 10 + 50 − 45 = 15; stdQty and totalQty play
     * no part. The add methods never store null, so this does not throw.
     */
    public BigDecimal getEndQty() {
        return startQty.add(planQty).subtract(finishQty);
    }

    /**
     * Leaves out mfgStartQty and mfgStartAmt, so those overhead totals do not show up when an
     * instance is printed.
     */
    @Override
    public String toString() {
        return "CalcResultObjectInfo [costObjectId=" + costObjectId + ", materialId=" + materialId + ", weight=" + weight
            + ", bizStatus=" + bizStatus + ", productgroupId=" + productgroupId + ", costCenterId=" + costCenterId + ", startQty="
            + startQty + ", stdQty=" + stdQty + ", totalQty=" + totalQty + ", planQty=" + planQty + ", finishQty=" + finishQty
            + ", totalDiffQty=" + totalDiffQty + ", totalDiffAmt=" + totalDiffAmt + ", productType=" + productType + "]";
    }


}
