/*
 * Field keys for a period range, from a beginning to an ending period.
 */
package kd.macc.sca.common.prop;

public class UnAbsorbDiffRptProp {
    // 开始期间
    public static final String BEGINPERIOD = "beginperiod";
    // 截至期间
    public static final String ENDPERIOD = "endperiod";

}
