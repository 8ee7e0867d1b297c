/*
 * Standalone string keys for cost confirmation records, covering the dimensions, the material with
 * its version and auxiliary property, four amount and difference fields, and the status, source
 * and audit-trail fields.
 */
package kd.macc.sca.common.prop;

public class CostConfirmProp {

    public final static String PERIOD = "period";
    public final static String ORG = "org";
    public final static String COSTACCOUNT = "costaccount";
    public final static String CURRENCY = "currency";
    public final static String COSTCENTER = "costcenter";
    public final static String COSTOBJECT = "costobject";
    public final static String MATERIAL = "material";
    /**
     * The version key here is "bomversion", not the "matversion" used by BaseBillProp.MATVERSION,
     * so the two constants cannot be swapped.
     */
    public final static String BOMVERSION = "bomversion";
    public final static String AUXPTY = "auxpty";
    public final static String ABSORBAMOUNT = "absorbamount";
    public final static String STDAMOUNT = "stdamount";
    public final static String DIFF = "diff";
    public final static String DIFFRATE = "diffrate";
    public final static String BIZSTATUS = "bizstatus";
    public final static String SRCBILL = "srcbill";
    public final static String CREATOR = "creator";
    public final static String MODIFIER = "modifier";
    public final static String CREATETIME = "createtime";
    public final static String MODIFYTIME = "modifytime";
}
