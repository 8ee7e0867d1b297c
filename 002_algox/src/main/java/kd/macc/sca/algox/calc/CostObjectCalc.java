/*
 * Holds one cost object's quantities and its per-sub-element CostLine rows. line() creates or
 * returns rows and fills in element ids, while getEndQty, getCurrQty and isFinished derive values
 * from the stored quantities on each call. The cost center, once set to a non-zero value, stays
 * fixed. Quantities default to zero and the equivalent to one.
 */
package kd.macc.sca.algox.calc;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 一个成本对象的计算数据：成本中心、物料、计划与完工数量、期初在产数量、按子要素的计算行
 */
public class CostObjectCalc {

    private final long costObjectId;
    private long costCenterId;
    private long materialId;
    private long manuOrgId;
    /**
     * Defaults to "C" until a setter changes it.
     */
    private String productType = "C";
    private boolean settled;
    private boolean closed;
    private BigDecimal planQty = BigDecimal.ZERO;
    private BigDecimal finishQty = BigDecimal.ZERO;
    private BigDecimal finishQtyBefore = BigDecimal.ZERO;
    private BigDecimal startQty = BigDecimal.ZERO;
    private BigDecimal equivalent = BigDecimal.ONE;
    /**
     * LinkedHashMap keeps the lines in the order their sub-elements were first requested.
     */
    private final Map<Long, CostLine> lines = new LinkedHashMap<>(8);

    public CostObjectCalc(long costObjectId) {
        this.costObjectId = costObjectId;
    }

    /**
     * Gets or creates the line; a null element id is stored as 0 and filled in by a later call
     * that passes a non-null one, and a non-zero element id is never replaced.
     */
    public CostLine line(long subElementId, Long elementId) {
        CostLine line = lines.computeIfAbsent(subElementId, id -> new CostLine(id, elementId == null ? 0L : elementId));
        if (line.getElementId() == 0L && elementId != null) {
            line.setElementId(elementId);
        }
        return line;
    }

    public Collection<CostLine> getLines() {
        return lines.values();
    }

    public long getCostObjectId() {
        return costObjectId;
    }

    public long getCostCenterId() {
        return costCenterId;
    }

    public void setCostCenterId(long costCenterId) {
        // The first non-zero value wins; later calls are ignored, and setting 0 leaves the field
        // unset.
        if (this.costCenterId == 0L) {
            this.costCenterId = costCenterId;
        }
    }

    public long getMaterialId() {
        return materialId;
    }

    public void setMaterialId(long materialId) {
        this.materialId = materialId;
    }

    public long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public boolean isSettled() {
        return settled;
    }

    public void setSettled(boolean settled) {
        this.settled = settled;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public BigDecimal getPlanQty() {
        return planQty;
    }

    public void setPlanQty(BigDecimal planQty) {
        this.planQty = planQty;
    }

    /** 本期完工数量 */
    public BigDecimal getFinishQty() {
        return finishQty;
    }

    public void setFinishQty(BigDecimal finishQty) {
        this.finishQty = finishQty;
    }

    /** 本期以前的累计完工数量 */
    public BigDecimal getFinishQtyBefore() {
        return finishQtyBefore;
    }

    public void setFinishQtyBefore(BigDecimal finishQtyBefore) {
        this.finishQtyBefore = finishQtyBefore;
    }

    public BigDecimal getStartQty() {
        return startQty;
    }

    public void setStartQty(BigDecimal startQty) {
        this.startQty = startQty;
    }

    public BigDecimal getEquivalent() {
        return equivalent;
    }

    public void setEquivalent(BigDecimal equivalent) {
        this.equivalent = equivalent;
    }

    /**
     * 期末在产数量 = 计划数量 − 累计完工数量（不小于 0）；计划产量单已关闭时为 0
     */
    public BigDecimal getEndQty() {
        // A closed object has no work in process, whatever its quantities.
        if (closed) {
            return BigDecimal.ZERO;
        }
        // Example: plan 100, earlier 30, this period 50 gives 20; with 80 this period it gives
        // −10, which is clamped to 0.
        BigDecimal endQty = planQty.subtract(finishQtyBefore).subtract(finishQty);
        return endQty.signum() < 0 ? BigDecimal.ZERO : endQty;
    }

    /**
     * 本期投产数量 = 期末在产 + 本期完工 − 期初在产
     */
    public BigDecimal getCurrQty() {
        // Example: ending 20 plus finished 50 minus starting 10 gives 60; this can be negative
        // when starting work in process exceeds both.
        return getEndQty().add(finishQty).subtract(startQty);
    }

    /**
     * 已全部完工：计划产量单关闭，或累计完工数量不小于计划数量
     */
    public boolean isFinished() {
        // With a plan of zero or less and not closed, it is never finished; plan 100, earlier 30
        // and this period 70 reach 100, so it is finished.
        return closed || (planQty.signum() > 0 && finishQtyBefore.add(finishQty).compareTo(planQty) >= 0);
    }
}
