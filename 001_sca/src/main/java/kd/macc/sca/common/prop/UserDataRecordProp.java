/*
 * Field keys for per-user settings: a modify time and flags silencing the zero product cost
 * prompt, for confirmed and for unconfirmed products.
 */
package kd.macc.sca.common.prop;

public class UserDataRecordProp {

    // 用户
    public static final String USER = "user";
    // 修改时间
    public static final String MODIFYTIME = "modifytime";
    // 是否关闭已确认产品成本为0提示
    public static final String CONFIRMNOTTIP = "confirmnottip";
    // 是否关闭未确认产品成本为0提示
    public static final String UNCONFIRMNOTTIP = "unconfirmnottip";

}
