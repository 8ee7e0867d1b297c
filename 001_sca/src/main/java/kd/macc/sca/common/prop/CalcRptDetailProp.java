/*
 * String keys for calculation report detail fields. The organisation uses the key "accountorg"
 * rather than the "org" key that the bill classes use.
 */
package kd.macc.sca.common.prop;

public class CalcRptDetailProp {

    public final static String ACCOUNTORG = "accountorg";
    public final static String COSTACCOUNT = "costaccount";
    public final static String PERIOD = "period";
    public final static String COSTCENTER = "costcenter";
    public final static String CALCTIME = "calctime";
    public final static String CHECKNAME = "checkname";
    public final static String CURRENCY = "currency";
    public final static String CHECKDETAIL = "checkdetail";
    public final static String SUBCOSTCENTERNUM = "subcostcenternum";
    public final static String SUBCOSTCENTERNAME = "subcostcentername";

}
