/*
 * Keys for a text dialog: its OK and cancel buttons, the names of the custom parameters it
 * receives, and the property names used once those parameters are read.
 */
package kd.macc.sca.common.constants;

/**
 * Description:[文本对话框常量类]
 */

public class ScaBillNosTextDialogConstant {

    public static final String KEY_BTNOK = "btnok";
    public static final String KEY_BTNCANCEL = "btncancel";
    public static final String OPERATETYPE  = "operateType";
    public static final String PARAMS  = "params";
    public static final String CONTENT  = "content";
    public static final String MAXLENGTH  = "maxlength";

    //参数取值后的扩展属性名
    public static final String ITEM = "item";
    public static final String SCA_BILLNOS = "sca_billnos";


}
