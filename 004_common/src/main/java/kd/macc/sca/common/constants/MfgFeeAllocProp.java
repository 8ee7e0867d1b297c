/*
 * Names the string keys of fields, entries, a toolbar and operations on the manufacturing fee
 * allocation pages, in one class that also inherits the keys of BaseProp. Being static final
 * String literals, the values are inlined into the classes that use them, so changing one needs
 * those classes rebuilt.
 */
package kd.macc.sca.common.constants;

import kd.macc.cad.common.constants.BaseProp;

public class MfgFeeAllocProp extends BaseProp {

    public static final String AMOUNT = "amount";
    public static final String MATERIAL = "material";//物料

    public static final String ALLOC_STATUS = "allocstatus";
    public static final String ALLOC_TIME = "alloctime";
    public static final String ALLOC_TYPE = "alloctype";
    public static final String USE_TYPE = "usetype";
    /**
     * ALLOCAMT below holds the same string, so both constants match the same key.
     */
    public static final String ALLOC_AMT = "allocamt";
    public static final String COSTDRIVER = "costdriver";
    /**
     * Both operation keys carry an op_ prefix, unlike the field keys around them.
     */
    public static final String CONFIRM = "op_confirm";
    public static final String UNCONFIRM = "op_unconfirm";
    /**
     * The constant is named ALLOC but its value is donothing, so code matching an operation
     * through it compares against that string.
     */
    public static final String ALLOC = "donothing";
    public static final String ALLOCATION = "allocation";
    public static final String EXPENSEITEM = "expenseitem";

    public static final String PRODUCTGROUP = "productgroup";//产成品产品组
    /**
     * This is a distinct key from BENEFCOSTCENTER below, so one cannot stand in for the other.
     */
    public static final String MULBENEFCOSTCENTER = "mulbenefcostcenter";
    public static final String SRCBILLID = "srcbillid";
    public static final String NOALCSUBELEMENTID = "noalcsubelementid";
    public static final String ELEMENT = "element";
    public static final String SUBELEMENT = "subelement";
    public static final String ALLOCAMT = "allocamt";

    public static final String BENEFCOSTCENTER = "benefcostcenter";

    public static final String COSTOBJECT = "costobject";//成本对象
    public static final String VOUCHERNUM = "vouchernum";

    public static final String ENTRYTOOLBAR = "advcontoolbarap";//分录工具栏

    public static final String ALLOCOR = "allocor";//分配依据
    public static final String ALLOCMOLD = "allocmold";//分配层次

    public static final String GROUPENTRYENTITY = "groupentryentity";
    /**
     * These keys repeat material, costobject, allocamt and allocvalue with a group suffix, so each
     * value differs from its counterpart in the main entry.
     */
    public static final String MATERIALGROUP = "materialgroup";
    public static final String COSTOBJECTGROUP = "costobjectgroup";
    public static final String ALLOCAMTGROUP = "allocamtgroup";
    public static final String ALLOCVALUEGROUP = "allocvaluegroup";

    public static final String PERIOD = "period";
    public static final String COSTCENTER = "costcenter";
    public static final String ORG = "org";
    public static final String ENTRYENTITY = "entryentity";

    public static final String BIZDATE = "bizdate";

    public static final String COSTCENTERTYPE = "costcentertype";

    public static final String SOURCE = "source";

    public static final String ALLOC_VALUE = "allocvalue";


}
