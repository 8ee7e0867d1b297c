/*
 * Shared string keys for bill header fields, entry collections and action names, held as public
 * static final constants so callers use one spelling. MatAllcoProp, MfgFeeAllocProp,
 * MfgFeeAllocStdProp, MfgFeeBillProp and MfgFeeImpSchProp extend it to inherit these keys. A
 * subclass constant with the same name hides the one declared here.
 */
package kd.macc.sca.common.prop;

public class BaseBillProp {
    public final static String ID = "id";
    public final static String BILLNO = "billno";
    public final static String ORG = "org";
    public final static String CREATOR = "creator";
    public final static String MODIFIER = "modifier";
    public final static String AUDITOR = "auditor";
    public final static String BILLSTATUS = "billstatus";
    public final static String AUDITDATE = "auditdate";
    public final static String CREATETIME = "createtime";
    public final static String MODIFYTIME = "modifytime";
    public final static String MASTERID = "masterid";
    public final static String REMARK = "remark";
    /**
     * These two keys name the entry and sub-entry collections rather than single fields.
     */
    public final static String ENTRYENTITY = "entryentity";
    public final static String SUBENTRYENTITY = "subentryentity";
    
    public final static String AMOUNT = "amount";

    public final static String MANUORG = "manuorg";
    public final static String COSTCENTER = "costcenter";
    public final static String COSTOBJECT = "costobject";
    public final static String COSTACCOUNT = "costaccount";
    public final static String CURRENCY = "currency";
    public final static String WAREHOUSE = "warehouse";
    public final static String LOCATION = "location";
    public final static String MATERIAL = "material";
    public final static String MATVERSION = "matversion";
    public final static String AUXPTY = "auxpty";

    public final static String LOTCODERULE = "lotcoderule";
    public final static String COSTDRIVER = "costdriver";
    /**
     * The name is spelled as it stands, but its value is "expenseitem", the same key as
     * MfgFeeBillProp.EXPENSEITEM.
     */
    public final static String EXPENSEIMTEM = "expenseitem";
    public final static String BENEFCOSTCENTER = "benefcostcenter";
    /**
     * The five keys from SAVE to UNAUDIT name actions rather than data fields.
     */
    public final static String SAVE = "save";
    public final static String SUBMIT = "submit";
    public final static String UNSUBMIT = "unsubmit";
    public final static String AUDIT = "audit";
    public final static String UNAUDIT= "unaudit";

}
