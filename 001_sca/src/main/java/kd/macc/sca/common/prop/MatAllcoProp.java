/*
 * String keys for an allocation bill with header, cost object entry and sub-entry fields,
 * extending BaseBillProp. MATERIAL, MATVERSION, AUXPTY, WAREHOUSE, LOCATION, COSTOBJECT,
 * LOTCODERULE, AMOUNT and SUBENTRYENTITY repeat inherited names with identical values. They hide
 * the inherited constants without changing the key, so either reference resolves to the same
 * string.
 */
package kd.macc.sca.common.prop;

public class MatAllcoProp extends BaseBillProp {
    public final static String BIZDATE = "bizdate";
    public final static String PERIOD = "period";
    public final static String BIZTYPE = "biztype";
    public final static String MATCOLLECT = "matcollect";
    public final static String USEQTY = "useqty";
    public final static String USEAMOUNT = "useamount";
    public final static String ALLOCSTATUS = "allocstatus";
    public final static String ALLOCTYPE = "alloctype";
    public final static String ALLOCTOR = "alloctor";
    public final static String ALLOCATEDATE = "allocatedate";
    public final static String USETYPE = "usetype";
    public final static String MATCOSTINFO = "matcostinfo";
    /**
     * AUDIT_DATE and the inherited AUDITDATE both give "auditdate".
     */
    public final static String AUDIT_DATE = "auditdate";

    public final static String MATERIAL = "material";
    public final static String MATVERSION = "matversion";
    public final static String AUXPTY = "auxpty";
    public final static String WAREHOUSE = "warehouse";
    public final static String LOCATION = "location";
    public final static String COSTOBJECT = "costobject";

    public final static String LOTCODERULE = "lotcoderule";
    public final static String UNIT = "unit";
    public final static String SUBMAT = "submat";
    /**
     * The spelling "costobejctentry" is the key itself, so lookups must use it exactly as written.
     */
    public final static String COSTOBEJCTENTRY = "costobejctentry";
    public final static String QTY = "qty";
    public final static String PRICE = "price";
    public final static String AMOUNT = "amount";
    /**
     * The value is "subcostobejct" with no "entry" suffix, unlike COSTOBEJCTENTRY.
     */
    public final static String SUBCOSTOBEJCTENTRY = "subcostobejct";
    public final static String PROBILL = "probill";
    public final static String PROBILLROW = "probillrow";
    public final static String ALLOCVALUE = "allocvalue";
    public final static String SUBENTRYENTITY = "subentryentity";
    public final static String ELEMENT = "element";
    public final static String SUBELEMENT = "subelement";
    public final static String STANDARDCOST = "standardcost";
    public final static String STANDARDAMT = "standardamt";
    public final static String APPNUM = "appnum";
}
