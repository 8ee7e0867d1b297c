/*
 * Standalone string keys for a difference bill: header identity and status, cost dimensions,
 * material fields, the difference amount, links to voucher, source and adjustment bills, and
 * audit-trail fields.
 */
package kd.macc.sca.common.prop;

public class FinishDiffBillProp {

    public final static String BILLNO = "billno";
    public final static String BILLSTATUS = "billstatus";
    public final static String PERIOD = "period";
    public final static String ORG = "org";
    public final static String COSTACCOUNT = "costaccount";
    public final static String COSTCENTER = "costcenter";
    public final static String COSTOBJECT = "costobject";
    public final static String MANUORG = "manuorg";
    public final static String DIFFAMOUNT = "diffamount";
    public final static String MATERIAL = "material";
    public final static String UNIT = "unit";
    public final static String AUXPTY = "auxpty";
    /**
     * The constant is named VOUCHER but its key is "vouchernum".
     */
    public final static String VOUCHER = "vouchernum";
    public final static String SOURCEBILL = "sourcebill";
    public final static String CURRENCY = "currency";

    public final static String CREATOR = "creator";
    public final static String MODIFIER = "modifier";
    public final static String CREATETIME = "createtime";
    public final static String MODIFYTIME = "modifytime";
    public final static String AUDITOR = "auditor";
    /**
     * Same key as BaseBillProp.AUDITDATE under another name, since this class does not inherit
     * that one.
     */
    public final static String AUDIT_DATE = "auditdate";
    public final static String ADJUSTBILL = "adjustbill";


}
