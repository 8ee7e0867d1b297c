/*
 * Holds fixed Long ids for the period-end calculation: its task, its check configuration, its
 * check task and nine check items.
 */
package kd.macc.sca.algox.constants;

/**
 * 期末成本计算的预置任务id和合法性检查项id
 */
public class WipCalcCheck {
    public final static Long TASKID = 1028896280770093057L;                    // 期末成本计算任务id
    public final static Long CHECKCONFIGID = 1028896280778481681L;             // 期末成本计算合法性检查配置id
    public final static Long CHECKTASKID = 1028896280770093060L;               // 期末成本计算合法性检查任务id

    //检查项id
    public final static Long PLANNEDOUTPUTBILLAUDIT = 1028896280778481670L;    // 计划产量单已审核
    /**
     * The nine check-item ids are consecutive, ending in 670 through 678, in the order they are
     * declared here.
     */
    public final static Long FACTNEDOUTPUTBILLAUDIT = 1028896280778481671L;    // 完工产量单已审核
    public final static Long MATUSECOLLECTAUDIT = 1028896280778481672L;        // 材料耗用归集已审核
    public final static Long RESOURCEUSEBILLAUDIT = 1028896280778481673L;      // 资源耗用单已审核
    public final static Long MFGFEEBILLAUDIT = 1028896280778481674L;           // 制造费用归集单已审核
    public final static Long MATALLOCSTD = 1028896280778481675L;               // 已设置材料分配标准
    public final static Long MFGFEEALLOCSTD = 1028896280778481676L;            // 已设置制造费用分配标准
    public final static Long PLANNEDOUTPUTBILLMAT = 1028896280778481677L;      // 计划产量单物料
    public final static Long RESOURCEUSEPRICE = 1028896280778481678L;          // 资源价格
}
