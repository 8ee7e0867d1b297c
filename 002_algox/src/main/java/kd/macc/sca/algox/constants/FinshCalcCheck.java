/*
 * Holds the fixed ids of the preset finished-product settlement task and its legality-check
 * configuration.
 */
package kd.macc.sca.algox.constants;

/**
 * 完工产品结算的预置任务配置id（sca_taskconfig）和检查配置id（sca_checkconfig）
 */
public class FinshCalcCheck {
    public final static Long CALCTASKID = 1028896280770093058L;         // 完工结算任务id
    public final static Long CALCCHECKCONFIGID = 1028896280778481680L;  // 完工结算合法性检查配置id
}
