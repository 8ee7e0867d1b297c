/*
 * Carries the inputs of one calculation run, such as organisation, books, currency, period, date
 * range, cost centres, cost objects and calculation types. It also receives the counts, error flag
 * and ids that the run writes back. It is a mutable bean, and the collection getters return the
 * stored collection itself, so changing that collection changes these arguments. Because the class
 * is Serializable, every value put into its Object fields must be serializable too, or serializing
 * the whole object fails.
 */
package kd.macc.sca.algox.wip.input;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 期末在产品计算、完工产品结算的计算参数；计算任务把结果计数写回同一份参数，供报告页面读取
 */
public class CalcDataArgs implements Serializable {

    /**
     * Changing this value makes objects written under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private long time;
    private Object orgId;
    private Object costAcctId;
    /**
     * Needed only when it differs from costAcctId. While it is null, getCostAccountId falls back,
     * so costAcctId 5 with this field unset reads 5 from both getters.
     */
    private Object costAccountId;
    private Object currencyId;
    private Object periodId;
    private Date startDate;
    private Date endDate;
    /**
     * Starts as an empty list, so a fresh object never returns null here, though setCostCenterIds
     * accepts null. The other collections below start as null.
     */
    private List<Long> costCenterIds = new ArrayList<>(10);
    private Set<Long> manuOrgIds;
    private Set<Object> costObjects;
    private Map<String, Long> ccAndCoInfos;
    private String calcVersion;
    private String matCalType;
    private String mfgCalType;
    private String costTypeId;
    /**
     * Defaults to true, so settled cost objects stay included unless a caller turns this off.
     * CalcStrategyProcessor copies it onto the calculation scope before the engine runs.
     */
    private boolean includSettledObject = true;
    /**
     * The int counts default to 0. The boxed counts unAbsorbCoCount, checkNoPassCount and
     * checkRemaindCount stay null until set, so readers must tell null apart from 0.
     */
    private int unAbsorbCcCount;
    private Long unAbsorbCoCount;
    private Integer checkNoPassCount;
    private Integer checkRemaindCount;
    /**
     * CalcStrategyProcessor.calculate sets these three counts from the engine after each run
     * rather than adding to them, so a reused object keeps only the last run's numbers.
     */
    private int failCcCount;
    private int successCcCount;
    private int successCoCount;
    /**
     * Both report ids stay null until a caller sets them.
     */
    private Long calcReportId;
    private Long checkResultId;
    private int calcType;
    /**
     * CalcStrategyProcessor.calculate sets this to true when the result is not all success, and to
     * false otherwise.
     */
    private boolean calcError;
    private String finishPageTitle;

    public CalcDataArgs() {
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public Object getOrgId() {
        return orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }

    public Object getCostAcctId() {
        return costAcctId;
    }

    public void setCostAcctId(Object costAcctId) {
        this.costAcctId = costAcctId;
    }

    /**
     * 成本账簿；未单独设置时与 costAcctId 相同
     */
    public Object getCostAccountId() {
        return costAccountId != null ? costAccountId : costAcctId;
    }

    public void setCostAccountId(Object costAccountId) {
        // Passing null restores the fallback to costAcctId.
        this.costAccountId = costAccountId;
    }

    public Object getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Object currencyId) {
        this.currencyId = currencyId;
    }

    public Object getPeriodId() {
        return periodId;
    }

    public void setPeriodId(Object periodId) {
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

    /**
     * Returns the live list, so adding an id to it adds that id to these arguments.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public void setCostCenterIds(List<Long> costCenterIds) {
        this.costCenterIds = costCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public void setManuOrgIds(Set<Long> manuOrgIds) {
        this.manuOrgIds = manuOrgIds;
    }

    public Set<Object> getCostObjects() {
        return costObjects;
    }

    public void setCostObjects(Set<Object> costObjects) {
        this.costObjects = costObjects;
    }

    public Map<String, Long> getCcAndCoInfos() {
        return ccAndCoInfos;
    }

    public void setCcAndCoInfos(Map<String, Long> ccAndCoInfos) {
        this.ccAndCoInfos = ccAndCoInfos;
    }

    public String getCalcVersion() {
        return calcVersion;
    }

    public void setCalcVersion(String calcVersion) {
        this.calcVersion = calcVersion;
    }

    public String getMatCalType() {
        return matCalType;
    }

    public void setMatCalType(String matCalType) {
        this.matCalType = matCalType;
    }

    public String getMfgCalType() {
        return mfgCalType;
    }

    public void setMfgCalType(String mfgCalType) {
        this.mfgCalType = mfgCalType;
    }

    public String getCostTypeId() {
        return costTypeId;
    }

    public void setCostTypeId(String costTypeId) {
        this.costTypeId = costTypeId;
    }

    public boolean isIncludSettledObject() {
        return includSettledObject;
    }

    public void setIncludSettledObject(boolean includSettledObject) {
        this.includSettledObject = includSettledObject;
    }

    public int getUnAbsorbCcCount() {
        return unAbsorbCcCount;
    }

    public void setUnAbsorbCcCount(int unAbsorbCcCount) {
        this.unAbsorbCcCount = unAbsorbCcCount;
    }

    public Long getUnAbsorbCoCount() {
        return unAbsorbCoCount;
    }

    public void setUnAbsorbCoCount(Long unAbsorbCoCount) {
        this.unAbsorbCoCount = unAbsorbCoCount;
    }

    public Integer getCheckNoPassCount() {
        return checkNoPassCount;
    }

    public void setCheckNoPassCount(Integer checkNoPassCount) {
        this.checkNoPassCount = checkNoPassCount;
    }

    public Integer getCheckRemaindCount() {
        return checkRemaindCount;
    }

    public void setCheckRemaindCount(Integer checkRemaindCount) {
        this.checkRemaindCount = checkRemaindCount;
    }

    public int getFailCcCount() {
        return failCcCount;
    }

    public void setFailCcCount(int failCcCount) {
        this.failCcCount = failCcCount;
    }

    public int getSuccessCcCount() {
        return successCcCount;
    }

    public void setSuccessCcCount(int successCcCount) {
        this.successCcCount = successCcCount;
    }

    public int getSuccessCoCount() {
        return successCoCount;
    }

    public void setSuccessCoCount(int successCoCount) {
        this.successCoCount = successCoCount;
    }

    public Long getCalcReportId() {
        return calcReportId;
    }

    public void setCalcReportId(Long calcReportId) {
        this.calcReportId = calcReportId;
    }

    public Long getCheckResultId() {
        return checkResultId;
    }

    public void setCheckResultId(Long checkResultId) {
        this.checkResultId = checkResultId;
    }

    public int getCalcType() {
        return calcType;
    }

    public void setCalcType(int calcType) {
        this.calcType = calcType;
    }

    public boolean isCalcError() {
        return calcError;
    }

    public void setCalcError(boolean calcError) {
        this.calcError = calcError;
    }

    public String getFinishPageTitle() {
        return finishPageTitle;
    }

    public void setFinishPageTitle(String finishPageTitle) {
        this.finishPageTitle = finishPageTitle;
    }
}
