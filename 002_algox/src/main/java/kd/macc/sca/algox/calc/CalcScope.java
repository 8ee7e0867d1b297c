/*
 * Collects and validates the scope of one cost calculation run. The static factory `of` is the
 * only way to fill it: it rejects an empty org or cost account, and resolves the period, falling
 * back to the account's current period. It then reads the period's dates and the previous period,
 * resolves the currency and its amount precision, and copies the id collections and diff-rate
 * bounds from the arguments. After construction, only the diff-rate range and the include-settled
 * flag can change, through their setters.
 */
package kd.macc.sca.algox.calc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.sca.algox.utils.CadEmptyUtils;
import kd.macc.sca.common.costcalc.CostCalcArgs;

/**
 * 一次期末成本计算或完工产品结算的计算范围：组织、成本账簿、期间及其起止日期、币别精度、成本中心、生产组织、成本对象
 */
public class CalcScope {

    private long orgId;
    private long costAccountId;
    private long periodId;
    /**
     * Stays 0 when the period has no previous period.
     */
    private long prePeriodId;
    private Date beginDate;
    private Date endDate;
    private long currencyId;
    /**
     * Default precision, kept when no currency can be resolved or the currency record is not
     * found.
     */
    private int amtPrecision = 2;
    private List<Long> costCenterIds = new ArrayList<>(10);
    private Set<Long> manuOrgIds = new HashSet<>(4);
    private Set<Long> costObjectIds = new HashSet<>(16);
    private BigDecimal minDiffRate;
    private BigDecimal maxDiffRate;
    /**
     * `of` does not read this from the arguments, so it stays true unless the setter is called.
     */
    private boolean includSettledObject = true;

    /**
     * 组织、账簿为空时报错；期间为空时取账簿当前期间，币别为空时取账簿核算政策的币别
     */
    public static CalcScope of(CostCalcArgs args) {
        CalcScope scope = new CalcScope();
        if (CadEmptyUtils.isEmpty(args.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("计算失败，核算组织为空。", "CalcScope_0", "macc-sca-algox"));
        }
        if (CadEmptyUtils.isEmpty(args.getCostAccountId())) {
            throw new KDBizException(ResManager.loadKDString("计算失败，成本账簿为空。", "CalcScope_1", "macc-sca-algox"));
        }
        scope.orgId = args.getOrgId();
        scope.costAccountId = args.getCostAccountId();
        Long periodId = args.getPeriodId();
        // An empty period id, as judged by CadEmptyUtils, falls back to the account's current
        // period. The run fails if the account has no current period.
        if (CadEmptyUtils.isEmpty(periodId)) {
            DynamicObject period = PeriodHelper.getCurrentPeriod(scope.costAccountId);
            if (period == null) {
                throw new KDBizException(ResManager.loadKDString("计算失败，成本账簿没有当前期间。", "CalcScope_2", "macc-sca-algox"));
            }
            periodId = period.getLong("id");
        }
        scope.periodId = periodId;
        // The period is looked up even when the caller supplied the id, so an unknown id fails
        // here instead of leaving the dates null.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "id,begindate,enddate",
                new QFilter[] { new QFilter("id", "=", periodId) });
        if (period == null) {
            throw new KDBizException(ResManager.loadKDString("计算失败，期间不存在。", "CalcScope_3", "macc-sca-algox"));
        }
        scope.beginDate = period.getDate("begindate");
        scope.endDate = period.getDate("enddate");
        DynamicObject prePeriod = PeriodHelper.getPreviousPeriod(periodId);
        scope.prePeriodId = prePeriod == null ? 0L : prePeriod.getLong("id");
        // A currency of 0 triggers the lookup of the policy currency below. If the account is not
        // found either, the id stays 0 and the precision keeps its default of 2.
        scope.currencyId = CadEmptyUtils.isEmpty(args.getCurrencyId()) ? 0L : args.getCurrencyId();
        if (scope.currencyId == 0L) {
            DynamicObject account = QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                    new QFilter[] { new QFilter("id", "=", scope.costAccountId) });
            scope.currencyId = account == null ? 0L : account.getLong("currency");
        }
        if (scope.currencyId != 0L) {
            DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "amtprecision",
                    new QFilter[] { new QFilter("id", "=", scope.currencyId) });
            if (currency != null) {
                scope.amtPrecision = currency.getInt("amtprecision");
            }
        }
        // Cost centers keep the caller's order and duplicates, while manufacturing orgs and cost
        // objects go into sets, so repeated ids collapse.
        scope.costCenterIds.addAll(args.getCostCenterIds());
        scope.manuOrgIds.addAll(args.getManuOrgIds());
        scope.costObjectIds.addAll(args.getCostObjectIds());
        // Either bound may be null. CostCalcEngine.isRateInRange skips the rate check unless both
        // are present.
        scope.minDiffRate = args.getMinDiffRate();
        scope.maxDiffRate = args.getMaxDiffRate();
        return scope;
    }

    public long getOrgId() {
        return orgId;
    }

    public long getCostAccountId() {
        return costAccountId;
    }

    public long getPeriodId() {
        return periodId;
    }

    public long getPrePeriodId() {
        return prePeriodId;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }

    /**
     * Returns the scope's own list, not a copy, so a caller that modifies it changes the scope.
     */
    public List<Long> getCostCenterIds() {
        return costCenterIds;
    }

    public Set<Long> getManuOrgIds() {
        return manuOrgIds;
    }

    public Set<Long> getCostObjectIds() {
        return costObjectIds;
    }

    public BigDecimal getMinDiffRate() {
        return minDiffRate;
    }

    public BigDecimal getMaxDiffRate() {
        return maxDiffRate;
    }

    public void setDiffRateRange(BigDecimal minDiffRate, BigDecimal maxDiffRate) {
        this.minDiffRate = minDiffRate;
        this.maxDiffRate = maxDiffRate;
    }

    public boolean isIncludSettledObject() {
        return includSettledObject;
    }

    public void setIncludSettledObject(boolean includSettledObject) {
        this.includSettledObject = includSettledObject;
    }
}
