/*
 * String keys for a manufacturing fee bill, extending BaseBillProp. It adds period, expense item,
 * element and sub-element fields, source-tracing fields (source bill number and id, source system,
 * import scheme), and its fee and voucher entry collections.
 */
package kd.macc.sca.common.prop;

public class MfgFeeBillProp extends BaseBillProp {
    public final static String COSTACCOUNT = "costaccount";
    public final static String PERIOD = "period";
    public final static String COSTCENTER = "costcenter";
    /**
     * EXPENSEITEM here and the inherited EXPENSEIMTEM both give "expenseitem".
     */
    public final static String EXPENSEITEM = "expenseitem";
    public final static String CURRENCY = "currency";
    public final static String BIZDATE = "bizdate";
    public final static String BENEFCOSTCENTER = "benefcostcenter";
    public final static String COSTOBJECT = "costobject";
    public final static String ELEMENT = "element";
    public final static String SUBELEMENT = "subelement";
    public final static String TOTALAMOUNT = "totalamount";
    public final static String SRCBILLNUM = "srcbillnum";
    public final static String SRCSYS = "srcsys";
    public final static String SOURCE = "source";
    public final static String IMPSCHID = "impschid";
    public final static String SRCBILLID = "srcbillid";
    public final static String RANGE = "range";
    /**
     * Key of the fee entry collection, which this bill uses instead of the inherited ENTRYENTITY.
     */
    public final static String MFGFEEBILLENTRY = "mfgfeebillentry";
    /**
     * Redeclares the inherited AMOUNT with the same value. TOTALAMOUNT is a separate key.
     */
    public final static String AMOUNT = "amount";
    public final static String VOUCHERENTRY = "voucherentry";
    public final static String APPNUM = "appnum";
    public final static String PRODUCTGROUP = "productgroup";
    public final static String ALLOCMOLD = "allocmold";
    public final static String MATERIAL = "material";
    public final static String AUXPTY = "auxpty";

}
