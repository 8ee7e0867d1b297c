package kd.macc.sca.algox.constants;

/**
 * 实际成本还原计算的预置任务配置id（sca_taskconfig）和检查配置id（sca_checkconfig）
 */
public class FactCostReductCalcCheck {
    public final static Long CALCTASKID = 1028896280770093059L;           // 成本还原计算任务id
    public final static Long ACA_CHECKCONFIG_ID = 1386108939132735488L;   // 实际成本应用的还原检查配置id
    public final static Long SCA_CHECKCONFIG_ID = 1386108939132735489L;   // 标准成本应用的还原检查配置id
}
