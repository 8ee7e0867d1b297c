/*
 * Supplies the CostCalcTask settings for finished-product settlement: mutex group "finish",
 * calculation type 1, and a call to the engine's finishCalc. It gives no check configuration id.
 */
package kd.macc.sca.algox.calc;

/**
 * 完工产品结算任务（任务配置 FINISHCALC）
 */
public class FinishCalcTask extends CostCalcTask {

    public FinishCalcTask(String param) {
        super(param);
    }

    @Override
    protected String getMutexGroup() {
        return "finish";
    }

    @Override
    protected int getCalcType() {
        return 1;
    }

    @Override
    protected void calculate(CostCalcEngine engine) {
        engine.finishCalc();
    }

    @Override
    protected String getCalcStepName() {
        return loadText("完工产品结算", "FinishCalcTask_0");
    }

    @Override
    protected Long getCheckConfigId() {
        return null;
    }
}
