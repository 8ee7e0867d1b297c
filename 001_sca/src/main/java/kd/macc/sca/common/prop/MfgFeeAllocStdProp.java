/*
 * Extends BaseBillProp. BENFCOSTCENTER and the inherited BENEFCOSTCENTER both give
 * "benefcostcenter", and ACCOUNTORGOFCC gives "accountorg".
 */
package kd.macc.sca.common.prop;

public class MfgFeeAllocStdProp extends BaseBillProp {
    public final static String BENFCOSTCENTER = "benefcostcenter";
    public final static String BATCHFILL = "batchfillentry";
    public final static String ACCOUNTORGOFCC = "accountorg";
    public final static String APPNUM = "appnum";
    public final static String ALLOCMOLD = "allocmold";
}
