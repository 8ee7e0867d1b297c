/*
 * Holds the filter values for the manufacturing fee allocation report by finished product. Org,
 * cost account, currency, begin and end period, expense item and benefiting cost center are kept
 * as platform DynamicObject references, plus one Boolean grouping flag. Unlike
 * CostCloseAccountParam it is not Serializable, and no setter checks its input.
 */
package kd.macc.sca.common.constants;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Description:([制造费用分配（按成品）]报表参数)
 */
public class MfgFeeAllocCostObjectRptParam {
    // 成本核算组织
    private DynamicObject org;
    // 成本账簿
    private DynamicObject costaccount;
    // 本位币
    private DynamicObject currency;
    // 开始会计期间
    private DynamicObject beginperiod;
    // 结束会计期间
    private DynamicObject endperiod;

    // 费用项目
    private DynamicObject expenseitem;

    // 费用受益成本中心
    private DynamicObject benefcostcenter;

    // 是否分组
    private Boolean isproductgroup;

    /**
     * The flag is a boxed Boolean, so it may be null; testing it with Boolean.TRUE.equals avoids
     * the NullPointerException that unboxing null would throw.
     */
    public Boolean getIsproductgroup() {
        return isproductgroup;
    }

    public void setIsproductgroup(Boolean isproductgroup) {
        this.isproductgroup = isproductgroup;
    }

    public DynamicObject getOrg() {
        return org;
    }

    /**
     * The setter keeps the given reference, so later changes made to that DynamicObject show
     * through this object.
     */
    public void setOrg(DynamicObject org) {
        this.org = org;
    }

    public DynamicObject getCostaccount() {
        return costaccount;
    }

    public void setCostaccount(DynamicObject costaccount) {
        this.costaccount = costaccount;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public DynamicObject getBeginperiod() {
        return beginperiod;
    }

    /**
     * Nothing here checks that the begin period comes before the end period, so callers must keep
     * that order themselves.
     */
    public void setBeginperiod(DynamicObject beginperiod) {
        this.beginperiod = beginperiod;
    }

    public DynamicObject getEndperiod() {
        return endperiod;
    }

    public void setEndperiod(DynamicObject endperiod) {
        this.endperiod = endperiod;
    }

    public DynamicObject getExpenseitem() {
        return expenseitem;
    }

    public void setExpenseitem(DynamicObject expenseitem) {
        this.expenseitem = expenseitem;
    }

    public DynamicObject getBenefcostcenter() {
        return benefcostcenter;
    }

    public void setBenefcostcenter(DynamicObject benefcostcenter) {
        this.benefcostcenter = benefcostcenter;
    }
}
