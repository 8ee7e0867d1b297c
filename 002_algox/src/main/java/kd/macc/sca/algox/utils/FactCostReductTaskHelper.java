package kd.macc.sca.algox.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class FactCostReductTaskHelper {

    /**
     * 成本账簿核算政策的币别，结果行的 currency 为币别id；账簿不存在时为 null
     */
    public static DynamicObject getCurrency(Long costAccountId) {
        return QueryServiceHelper.queryOne("cal_bd_costaccount", "calpolicy.currency currency",
                new QFilter[] { new QFilter("id", "=", costAccountId) });
    }

    /**
     * 还原计算报告中还原成功的产品
     */
    public static Set<Long> getPrdSetByCalcReportId(long calcReportId) {
        throw new UnsupportedOperationException("The application's own calculation: difference allocation and actual cost reduction");
    }
}
