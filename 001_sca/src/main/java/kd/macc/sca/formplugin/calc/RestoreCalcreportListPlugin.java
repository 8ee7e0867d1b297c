package kd.macc.sca.formplugin.calc;

import kd.macc.sca.formplugin.base.BaseOrgAndCostAccountListPlugin;

/**
 * 差异分摊计算任务结果大报告
 *
 */
public class RestoreCalcreportListPlugin extends BaseOrgAndCostAccountListPlugin {
}
