/*
 * Checks each cost confirmation bill before confirmation. A bill already in status "B" gets an
 * error, and any other bill whose period differs from its cost account's current period in the
 * system control entity gets an error too.
 */
package kd.macc.sca.opplugin.calc;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 成本确认单确认期间校验
 */
public class CostConfirmPeriodValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Current periods are cached per cost account id, so the query runs once per account, and
        // the org of the first bill seen for that account decides the lookup.
        Map<Long, Long> costaccountMap = new HashMap<>(); // 成本账簿 / 当前期间
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            // 单据
            DynamicObject entry = dataEntity.getDataEntity();
            // 成本核算对象（编号）
            DynamicObject costobject = entry.getDynamicObject("costobject");
            String costObjectNumber = costobject == null ? "" : costobject.getString("billno");

            // 已是确认状态的报错并跳过
            if("B".equals(entry.getString("bizstatus"))){
                // An already confirmed bill is reported once and skips the period check.
                String errMsg = String.format(ResManager.loadKDString("成本核算对象为“%s”的单据确认失败：此单据已是已确认状态。",
                        "CostConfirmPeriodValidator_0", "macc-sca-form", new Object[0]), costObjectNumber);
                this.addErrorMessage(dataEntity, errMsg);
                continue;
            }

            /* 确认成本确认单时，判断单据的期间字段与所选成本账簿的当前期间是否一致，若不一致，
             *   提示【成本核算对象为“{成本核算对象编号}”的单据确认失败：核算期间≠账簿当前期间。】
             */
            DynamicObject costaccount = entry.getDynamicObject("costaccount");
            DynamicObject org = entry.getDynamicObject("org");
            Long currPeriod = costaccountMap.get(costaccount.getLong("id")); // 账簿当前计算期间
            if (currPeriod == null) {
                // A cost account with no control entry caches 0, so every bill on it then fails
                // the comparison unless its own period id is also 0.
                currPeriod = this.getPeriod(org.getLong("id"), costaccount.getLong("id"));
                costaccountMap.put(costaccount.getLong("id"), currPeriod);
            }
            long periodId = entry.getLong("period.id"); // 单据期间
            if (periodId != currPeriod) {
                String errMsg = String.format(ResManager.loadKDString("成本核算对象为“%s”的单据确认失败：核算期间≠账簿当前期间。",
                        "CostConfirmPeriodValidator_1", "macc-sca-form", new Object[0]), costObjectNumber);
                this.addErrorMessage(dataEntity, errMsg);
            }
        }
    }
    // 查询该账簿当前计算期间
    private Long getPeriod(Long orgId, Long costaccountId) {
        if (orgId == null || costaccountId == null) {
            return 0L;
        }

        // Filters the control entity by org and by cost account on its entry rows and takes
        // currentperiod from the first row returned; no rows, or a null id, gives 0.
        QFilter orgQF = new QFilter("org", "=", orgId);
        QFilter costaccountQF = new QFilter("entry.costaccount", "=", costaccountId);
        DynamicObjectCollection res = QueryServiceHelper.query("cal_sysctrlentity", "id, entry.currentperiod AS currentperiod",
                new QFilter[]{orgQF, costaccountQF});
        if (res == null || res.size() == 0) {
            return 0L;
        }

        return ((DynamicObject) res.get(0)).getLong("currentperiod");
    }
}
