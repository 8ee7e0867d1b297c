/*
 * Feeds the item-share report by passing the report filter to CostRedRptQueryHelper with byLevel
 * false, so only the reduced amounts of leaf rows are summed.
 */
package kd.macc.sca.algox.costrec;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;

/**
 * 成本还原项目占比分析表（sca_costreditemrpt）的取数插件
 */
public class CostRedItemRptQueryPlugin extends AbstractReportListDataPlugin {

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object selectedObj) throws Throwable {
        return CostRedRptQueryHelper.query(reportQueryParam.getFilter(), false);
    }
}
