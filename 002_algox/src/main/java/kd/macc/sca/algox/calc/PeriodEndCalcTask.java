/*
 * Supplies the CostCalcTask settings for period-end cost calculation: mutex group "pdend",
 * calculation type 2, and a call to the engine's periodEndCalc. Unlike FinishCalcTask, it looks up
 * its check configuration itself.
 */
package kd.macc.sca.algox.calc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 期末成本计算任务（任务配置 PDENDCALC）
 */
public class PeriodEndCalcTask extends CostCalcTask {

    public PeriodEndCalcTask(String param) {
        super(param);
    }

    @Override
    protected String getMutexGroup() {
        return "pdend";
    }

    @Override
    protected int getCalcType() {
        return 2;
    }

    @Override
    protected void calculate(CostCalcEngine engine) {
        engine.periodEndCalc();
    }

    @Override
    protected String getCalcStepName() {
        return loadText("期末成本计算", "PeriodEndCalcTask_0");
    }

    /**
     * 期末成本计算的检查配置（类型 1），向导不在任务参数中传入
     */
    @Override
    protected Long getCheckConfigId() {
        DynamicObject checkConfig = QueryServiceHelper.queryOne("sca_checkconfig", "id", new QFilter[] { new QFilter("type", "=", "1") });
        // With no type-1 configuration the method returns null, the same value FinishCalcTask
        // always returns.
        return checkConfig == null ? null : checkConfig.getLong("id");
    }
}
