/*
 * Status codes "00" to "05" for automatic calculation logs, each paired with a display name loaded
 * from the macc-sca-common resources through a MultiLangEnumBridge. Lookups go either from code to
 * display name, giving null when the code is unknown, or from code to constant, throwing when the
 * code is unknown.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
 * 自动计算日志状态
 *
 **/
public enum AutoCalcStatusEnum {

    NOT_EXECUTE("00", new MultiLangEnumBridge("未执行", "AutoCalcStatusEnum_0", "macc-sca-common")),
    RUNNING("01", new MultiLangEnumBridge("运行中", "AutoCalcStatusEnum_1", "macc-sca-common")),
    SUCCESS("02", new MultiLangEnumBridge("成功", "AutoCalcStatusEnum_2", "macc-sca-common")),
    FAIL("03", new MultiLangEnumBridge("失败", "AutoCalcStatusEnum_3", "macc-sca-common")),
    BUSINESS_FAIL("04", new MultiLangEnumBridge("业务失败", "AutoCalcStatusEnum_4", "macc-sca-common")),
    CANCEL("05",  new MultiLangEnumBridge("取消", "AutoCalcStatusEnum_5", "macc-sca-common"));

    private String value;
    private MultiLangEnumBridge bridge;

    AutoCalcStatusEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return this.value;
    }

    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        // Codes are compared with equals, so "1" does not match "01"; a code that matches no
        // constant gives null.
        for (AutoCalcStatusEnum se : values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    private String getName() {
        // The text is loaded through the bridge on each call rather than stored in the constant.
        return this.bridge.loadKDString();
    }

    /**
     * 获取枚举值：根据key值对枚举值的属性做获取及校验
     */
    public static AutoCalcStatusEnum getEnumByValue(String value) {
        // Unlike getName, an unknown or null code throws KDBizException instead of returning null.
        for (AutoCalcStatusEnum resultEnum : AutoCalcStatusEnum.values()) {
            if (resultEnum.getValue().equals(value)) {
                return resultEnum;
            }
        }
        throw new KDBizException("get calc report item enum property error: " + value);
    }

}
