/*
 * Mutable parameter bean for the abnormal loss cost destination report. Setters store each value
 * by reference and getters return it as is, with no validation or copying. Organization,
 * production organization, cost account and cost center are lists so several can be chosen, while
 * currency, the period bounds, cost object and material hold one object each. Every field starts
 * as null.
 */
package kd.macc.sca.common.constants;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
* @Description 非正常损耗成本去向表参数
*
*/
public class UnAbsorbRptParam {

    /**
     * The lists are kept as passed, so an empty list and null are distinct states that the report
     * code must tell apart.
     */
    private List<DynamicObject> org;// 组织
    private List<DynamicObject> manuOrg;// 生产组织
    private List<DynamicObject> costAccount;// 成本账簿
    private DynamicObject currency;// 币别
    private DynamicObject beginPeriod;// 起始会计期间
    private DynamicObject endPeriod;// 结束会计期间
    private List<DynamicObject> costCenter;// 成本中心
    /**
     * Display mode and business status are free strings with no allowed values checked here, so
     * the reader decides what each string means.
     */
    private String showType;// 显示方式
    private DynamicObject costObject;// 成本计算对象
    private DynamicObject material;// 物料
    private String bizStatus;// 业务状态
    /**
     * Boxed Boolean, so it can be null as well as true or false. Unboxing it directly, as in if
     * (getPeriodMerge()), throws a NullPointerException when it was never set.
     */
    private Boolean periodMerge;// 会计期间合并

    public List<DynamicObject> getOrg() {
        return org;
    }

    public void setOrg(List<DynamicObject> org) {
        this.org = org;
    }

    public List<DynamicObject> getManuOrg() {
        return manuOrg;
    }

    public void setManuOrg(List<DynamicObject> manuOrg) {
        this.manuOrg = manuOrg;
    }

    public List<DynamicObject> getCostAccount() {
        return costAccount;
    }

    public void setCostAccount(List<DynamicObject> costAccount) {
        this.costAccount = costAccount;
    }

    public DynamicObject getCurrency() {
        return currency;
    }

    public void setCurrency(DynamicObject currency) {
        this.currency = currency;
    }

    public DynamicObject getBeginPeriod() {
        return beginPeriod;
    }

    public void setBeginPeriod(DynamicObject beginPeriod) {
        this.beginPeriod = beginPeriod;
    }

    public DynamicObject getEndPeriod() {
        return endPeriod;
    }

    public void setEndPeriod(DynamicObject endPeriod) {
        this.endPeriod = endPeriod;
    }

    public List<DynamicObject> getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(List<DynamicObject> costCenter) {
        this.costCenter = costCenter;
    }

    public String getShowType() {
        return showType;
    }

    public void setShowType(String showType) {
        this.showType = showType;
    }

    public DynamicObject getCostObject() {
        return costObject;
    }

    public void setCostObject(DynamicObject costObject) {
        this.costObject = costObject;
    }

    public DynamicObject getMaterial() {
        return material;
    }

    public void setMaterial(DynamicObject material) {
        this.material = material;
    }

    public String getBizStatus() {
        return bizStatus;
    }

    public void setBizStatus(String bizStatus) {
        this.bizStatus = bizStatus;
    }

    public Boolean getPeriodMerge() {
        return periodMerge;
    }

    public void setPeriodMerge(Boolean periodMerge) {
        this.periodMerge = periodMerge;
    }
}
