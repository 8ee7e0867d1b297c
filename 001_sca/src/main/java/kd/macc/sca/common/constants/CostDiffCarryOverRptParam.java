/*
 * Interface-held string keys, implicitly public static final, including start and end period keys.
 */
package kd.macc.sca.common.constants;

public interface CostDiffCarryOverRptParam {

    String ORG = "org";
    String COSTACCOUNT = "costaccount";
    String CURRENCY = "currency";
    String STARTPERIOD = "startperiod";
    String ENDPERIOD = "endperiod";
    String DIFFTYPE = "difftype";
    String COSTCENTER = "costcenter";
}
