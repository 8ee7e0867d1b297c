/*
 * Carries the inputs of one cost reduction run as a plain serializable bean: org, account, period,
 * dates, currency, options and related orgs and accounts. CostReductChecker and CostReductEngine
 * read it only through its getters. Every field is a reference type, so an unset field reads as
 * null. The getters return the stored set and map objects themselves, so changing a returned
 * collection changes the bean.
 */
package kd.macc.sca.algox.costrec;

import java.io.Serializable;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 成本还原计算参数，以 JSON 传给还原计算任务
 */
public class CostRecoveryParams implements Serializable {

    /**
     * Fixing the id keeps the serialized form's identity stable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Long calOrgId;
    private Long costAccountId;
    /**
     * When CadEmptyUtils says this is not empty, the engine and the checker also filter
     * calculation results by costobject.manuorg. When it is empty, the whole calculation org is
     * covered.
     */
    private Long manuOrgId;
    private Long periodId;
    private Date startDate;
    private Date endDate;
    /**
     * The engine reads amtprecision from bd_currency for this id to round split amounts. A null id
     * keeps a precision of 2 and stores currency 0 on the results.
     */
    private Long currencyId;
    private Long taskId;
    /**
     * Only Boolean.TRUE makes the engine prefer the audited half-product structure over period
     * costs. Null counts as false.
     */
    private Boolean usePreConstr;
    /**
     * Only Boolean.TRUE lets CostReductChecker run the HALFPRDCOST item.
     */
    private Boolean checkMaterial;
    /**
     * A null id makes CostReductChecker run no check item at all.
     */
    private Long checkConfigId;
    private String periodIsCurrent;
    /**
     * The engine uses related-account costs only when this contains PURINBILL or TRANSDIRBILL.
     * Null is read as an empty string.
     */
    private String calRange;
    private String calDimension;
    private Set<Long> relationCalOrgIds;
    /**
     * The checker adds these accounts after the main one and drops the main account if it appears
     * here. Null means only the main account is checked.
     */
    private Set<Long> relationCostAccountIds;
    /**
     * Maps org id to cost account id. The engine reads the period costs of each pair except pairs
     * whose account is the main account.
     */
    private Map<Long, Long> relaOrgCostAccountMap;
    private String appnum;

    public CostRecoveryParams() {
    }

    public Long getCalOrgId() {
        return calOrgId;
    }

    public void setCalOrgId(Long calOrgId) {
        this.calOrgId = calOrgId;
    }

    public Long getCostAccountId() {
        return costAccountId;
    }

    public void setCostAccountId(Long costAccountId) {
        this.costAccountId = costAccountId;
    }

    public Long getManuOrgId() {
        return manuOrgId;
    }

    public void setManuOrgId(Long manuOrgId) {
        this.manuOrgId = manuOrgId;
    }

    public Long getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Long periodId) {
        this.periodId = periodId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Boolean getUsePreConstr() {
        return usePreConstr;
    }

    public void setUsePreConstr(Boolean usePreConstr) {
        this.usePreConstr = usePreConstr;
    }

    public Boolean getCheckMaterial() {
        return checkMaterial;
    }

    public void setCheckMaterial(Boolean checkMaterial) {
        this.checkMaterial = checkMaterial;
    }

    public Long getCheckConfigId() {
        return checkConfigId;
    }

    public void setCheckConfigId(Long checkConfigId) {
        this.checkConfigId = checkConfigId;
    }

    public String getPeriodIsCurrent() {
        return periodIsCurrent;
    }

    public void setPeriodIsCurrent(String periodIsCurrent) {
        this.periodIsCurrent = periodIsCurrent;
    }

    public String getCalRange() {
        return calRange;
    }

    public void setCalRange(String calRange) {
        this.calRange = calRange;
    }

    public String getCalDimension() {
        return calDimension;
    }

    public void setCalDimension(String calDimension) {
        this.calDimension = calDimension;
    }

    public Set<Long> getRelationCalOrgIds() {
        return relationCalOrgIds;
    }

    public void setRelationCalOrgIds(Set<Long> relationCalOrgIds) {
        this.relationCalOrgIds = relationCalOrgIds;
    }

    public Set<Long> getRelationCostAccountIds() {
        return relationCostAccountIds;
    }

    public void setRelationCostAccountIds(Set<Long> relationCostAccountIds) {
        this.relationCostAccountIds = relationCostAccountIds;
    }

    public Map<Long, Long> getRelaOrgCostAccountMap() {
        return relaOrgCostAccountMap;
    }

    public void setRelaOrgCostAccountMap(Map<Long, Long> relaOrgCostAccountMap) {
        this.relaOrgCostAccountMap = relaOrgCostAccountMap;
    }

    public String getAppnum() {
        return appnum;
    }

    public void setAppnum(String appnum) {
        this.appnum = appnum;
    }
}
