/*
 * Holds the amounts of one sub-element for one cost object; CostObjectCalc.line creates these
 * keyed by subElementId. Totals and differences are recomputed from the stored fields on every
 * call. All amounts start at zero, so an untouched line adds nothing to any sum.
 */
package kd.macc.sca.algox.calc;

import java.math.BigDecimal;

/**
 * 一个成本对象一个子要素的计算行：期初、本期投入、完工、期末在产品金额，单位标准成本，初始化差异
 */
public class CostLine {

    /**
     * The sub-element id is fixed for the line; the element id may be filled in later through
     * CostObjectCalc.line.
     */
    private final long subElementId;
    private long elementId;
    private boolean material;
    private BigDecimal stdUnitCost = BigDecimal.ZERO;
    private BigDecimal startAmt = BigDecimal.ZERO;
    private BigDecimal currAmt = BigDecimal.ZERO;
    private BigDecimal compAmt = BigDecimal.ZERO;
    private BigDecimal endAmt = BigDecimal.ZERO;
    private BigDecimal initDiff = BigDecimal.ZERO;

    public CostLine(long subElementId, long elementId) {
        this.subElementId = subElementId;
        this.elementId = elementId;
    }

    public long getSubElementId() {
        return subElementId;
    }

    public long getElementId() {
        return elementId;
    }

    public void setElementId(long elementId) {
        this.elementId = elementId;
    }

    public boolean isMaterial() {
        return material;
    }

    public void setMaterial(boolean material) {
        this.material = material;
    }

    public BigDecimal getStdUnitCost() {
        return stdUnitCost;
    }

    public void setStdUnitCost(BigDecimal stdUnitCost) {
        this.stdUnitCost = stdUnitCost;
    }

    public BigDecimal getStartAmt() {
        return startAmt;
    }

    public void setStartAmt(BigDecimal startAmt) {
        this.startAmt = startAmt;
    }

    public BigDecimal getCurrAmt() {
        return currAmt;
    }

    public void setCurrAmt(BigDecimal currAmt) {
        this.currAmt = currAmt;
    }

    public BigDecimal getCompAmt() {
        return compAmt;
    }

    public void setCompAmt(BigDecimal compAmt) {
        this.compAmt = compAmt;
    }

    public BigDecimal getEndAmt() {
        return endAmt;
    }

    public void setEndAmt(BigDecimal endAmt) {
        this.endAmt = endAmt;
    }

    public BigDecimal getInitDiff() {
        return initDiff;
    }

    public void setInitDiff(BigDecimal initDiff) {
        this.initDiff = initDiff;
    }

    /**
     * 期初 + 本期投入
     */
    public BigDecimal getTotalAmt() {
        // A null amount set through a setter makes this throw NullPointerException; otherwise, for
        // example, 100 + 50 = 150.
        return startAmt.add(currAmt);
    }

    /**
     * 本期差异：期初 + 本期投入 − 完工标准成本 − 期末在产品标准成本
     */
    public BigDecimal getPeriodDiff() {
        // Example: start 100 and current 50, minus completed 90 and ending 40, gives 20; the
        // result is negative when standard costs exceed the actual total.
        return getTotalAmt().subtract(compAmt).subtract(endAmt);
    }
}
