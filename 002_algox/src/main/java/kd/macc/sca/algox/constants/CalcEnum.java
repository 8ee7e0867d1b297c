package kd.macc.sca.algox.constants;

/**
 * 计算策略类型
 */
public enum CalcEnum {
    /** 价差计算 */
    PRICEDIFF
}
