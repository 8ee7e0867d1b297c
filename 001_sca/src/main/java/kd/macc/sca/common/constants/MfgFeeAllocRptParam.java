/*
 * Holds the query filters for the manufacturing fee allocation report by expense item as a mutable
 * bean. Setters store each value by reference and getters return it unchanged. All fields start as
 * null and nothing is validated, so the period range, expense item and benefiting cost center may
 * each be absent when read.
 */
package kd.macc.sca.common.constants;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @Description 制造费用分配表按费用项目查询参数
 * 
 */
public class MfgFeeAllocRptParam {
    private DynamicObject org;// 核算组织
    private DynamicObject costaccount;// 成本账簿
    private DynamicObject currency;// 币别
    private DynamicObject beginperiod;// 起始会计期间
    private DynamicObject endperiod;// 结束会计期间
    /**
     * The expense item and benefiting cost center filters each hold one object rather than a
     * collection, so only one of each can be passed.
     */
    private DynamicObject expenseitem;// 费用项目
    private DynamicObject benefcostcenter;// 受益成本中心
    /**
     * Plain string with no default and no check; it stays null until setAppnum is called.
     */
    private String appnum;

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }

    public DynamicObject getOrg() {
        return org;
    }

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
