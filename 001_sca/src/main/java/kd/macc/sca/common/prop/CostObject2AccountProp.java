/*
 * String keys for records pairing a cost object with a cost account, with a status and creation
 * fields.
 */
package kd.macc.sca.common.prop;

public class CostObject2AccountProp {
    public final static String COSTOBJECT = "costobject";
    public final static String COSTACCOUNT = "costaccount";
    public final static String BIZSTATUS = "bizstatus";
    public final static String CREATOR = "creator";
    public final static String CREATETIME = "createtime";
}
