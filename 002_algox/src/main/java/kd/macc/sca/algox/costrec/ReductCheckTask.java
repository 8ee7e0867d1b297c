package kd.macc.sca.algox.costrec;

import kd.macc.sca.algox.task.TaskRunning;

/**
 * 成本还原计算任务（参数为 CostRecoveryParams 的 JSON）
 */
public class ReductCheckTask extends TaskRunning {

    public ReductCheckTask(String param) {
        super(param);
    }

    @Override
    protected void doTask(String param) {
        throw new UnsupportedOperationException("The application's own calculation: difference allocation and actual cost reduction");
    }
}
