package kd.macc.sca.algox.constants;

/**
 * 差异分摊计算的预置任务配置id（sca_taskconfig），与 DiffCalcCheck.TASKID 为同一任务
 */
public class RestoreCalcCheck {
    public final static Long CALCTASKID = 1028896280770093056L;// 差异核算生成任务id
}
