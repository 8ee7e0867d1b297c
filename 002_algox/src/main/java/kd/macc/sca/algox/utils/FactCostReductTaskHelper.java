/*
 * Small lookups for cost reduction tasks: the currency row of a cost account, and the set of
 * products in the reduction results tied to a calculation report.
 */
package kd.macc.sca.algox.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FactCostReductTaskHelper {

    /**
     * 成本账簿核算政策的币别，结果行的 currency 为币别id；账簿不存在时为 null
     */
    public static DynamicObject getCurrency(Long costAccountId) {
        // The whole row is returned, so callers read the id with getLong("currency").
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
    }

    /**
     * 还原计算报告对应的成本还原汇算结果（sca_costrecovry）中的产品
     */
    public static Set<Long> getPrdSetByCalcReportId(long calcReportId) {
        Set<Long> products = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query("sca_costrecovry", "product",
                new QFilter[] { new QFilter("calcreport", "=", calcReportId) })) {
            // The set removes duplicate products, and a report with no rows gives an empty set.
            products.add(row.getLong("product"));
        }
        return products;
    }
}
