/*
 * Holds fixed record ids for cost reduction: the preset task, one check configuration for each
 * cost application, and the two check items that CostReductChecker handles.
 */
package kd.macc.sca.algox.constants;

/**
 * 实际成本还原计算的预置任务配置id（sca_taskconfig）、检查配置id（sca_checkconfig）和检查项id（sca_checkitem）
 */
public class FactCostReductCalcCheck {
    public final static Long CALCTASKID = 1028896280770093059L;           // 成本还原计算任务id
    public final static Long ACA_CHECKCONFIG_ID = 1386108939132735488L;   // 实际成本应用的还原检查配置id
    public final static Long SCA_CHECKCONFIG_ID = 1386108939132735489L;   // 标准成本应用的还原检查配置id

    //检查项id
    public final static Long CALCRESULT = 1386108939132735490L;           // 本期成本计算结果
    public final static Long HALFPRDCOST = 1386108939132735491L;          // 半成品成本构成
}
