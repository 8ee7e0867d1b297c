/*
 * String keys for a fee allocation bill, extending BaseBillProp. It adds allocation status, type
 * and amount fields, sender, beneficiary and expense flags, cost center grouping fields, and three
 * action keys.
 */
package kd.macc.sca.common.prop;

public class MfgFeeAllocProp extends BaseBillProp{
    public final static String ALLOC_STATUS = "allocstatus";
    public final static String ALLOC_TIME = "alloctime";
    public final static String ALLOC_TYPE = "alloctype";


    public final static String USE_TYPE = "usetype";
    /**
     * ALLOC_AMT and ALLOCAMT below both hold "allocamt", so either name reads the same field.
     */
    public final static String ALLOC_AMT = "allocamt";
    public final static String COSTDRIVER = "costdriver";
    public final static String ALLOCMOLD = "allocmold";

    /**
     * CONFIRM and UNCONFIRM are action keys, like the inherited SAVE to UNAUDIT.
     */
    public final static String CONFIRM = "confirm";
    public final static String UNCONFIRM = "unconfirm";
    /**
     * Named ALLOC, but its value is "donothing", so code comparing against this constant matches
     * that string.
     */
    public final static String ALLOC = "donothing";

    public final static String MULBENEFCOSTCENTER = "mulbenefcostcenter";
    public final static String SRCBILLID = "srcbillid";
    public final static String NOALCSUBELEMENTID = "noalcsubelementid";
    public final static String ELEMENT = "element";
    public final static String SUBELEMENT = "subelement";
    public final static String ALLOCAMT = "allocamt";
    public final static String BENEFCOSTCENTER = "benefcostcenter";
    public final static String VOUCHERNUM = "vouchernum";

    /**
     * Names the toolbar control "advcontoolbarap" rather than a data field.
     */
    public final static String ENTRYTOOLBAR = "advcontoolbarap";
    public final static String ALLOCOR = "allocor";
    public final static String MANUORG = "manuorg";
    public final static String APPNUM = "appnum";
    public final static String ISSENDER = "issender";
    public final static String ISEXPENSE = "isexpense";
    public final static String ISBENEFICIARY = "isbeneficiary";

    public final static String COSTCENTERGROUP = "costcentergroup";
    /**
     * Redeclares the inherited EXPENSEIMTEM with the same value.
     */
    public final static String EXPENSEIMTEM = "expenseitem";
    public final static String EXECONDITION = "execondition";
    public final static String CENTERGROUP = "centergroup";
}
