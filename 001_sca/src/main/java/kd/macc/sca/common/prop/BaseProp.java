/*
 * Common status and audit-trail keys. As interface fields they are implicitly public static final,
 * so an implementing type can use them unqualified.
 */
package kd.macc.sca.common.prop;

public interface BaseProp {
    public final static String STATUS = "status";
    public final static String ENABLE = "enable";
    public final static String CREATOR = "creator";
    public final static String CREATETIME = "createtime";
    public final static String MODIFIER = "modifier";
    public final static String MODIFYTIME = "modifytime";
}
