/*
 * System parameter codes for component type, add method, restore calculation dimension and restore
 * calculation range, each paired with a multilingual name. Codes are unique across the groups, so
 * getName and getEnumByValue find at most one constant per code. Several constants reuse the same
 * resource key and so show identical names.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
* @Description 系统参数公共枚举

*/
public enum SysParamEnum {

    COMPTYPE_SYS("SYS", new MultiLangEnumBridge("内部系统引入", "SysParamEnum_0", "macc-sca-form")),//组件类型
    COMPTYPE_EXCEL("EXCEL", new MultiLangEnumBridge("模板引入", "SysParamEnum_1", "macc-sca-form")),
    COMPTYPE_API("API", new MultiLangEnumBridge("API接口", "SysParamEnum_2", "macc-sca-form")),
    COMPTYPE_MANUAL("MANUAL", new MultiLangEnumBridge("手工录入", "SysParamEnum_3", "macc-sca-form")),
    /**
     * Shares resource key SysParamEnum_0 with COMPTYPE_SYS and ADDWAY_INNERSYSIMPORT, so
     * getName("OBJECTRULE"), getName("SYS") and getName("INNERSYSIMPORT") all return the same
     * text.
     */
    COMPTYPE_SYS_OBJECTRULE("OBJECTRULE", new MultiLangEnumBridge("内部系统引入", "SysParamEnum_0", "macc-sca-form")),
    ADDWAY_INNERSYSIMPORT("INNERSYSIMPORT", new MultiLangEnumBridge("内部系统引入", "SysParamEnum_0", "macc-sca-form")),//新增方式
    ADDWAY_TPLIMPORT("TPLIMPORT", new MultiLangEnumBridge("模板引入", "SysParamEnum_1", "macc-sca-form")),
    ADDWAY_APIINTERFACE("APIINTERFACE", new MultiLangEnumBridge("API接口", "SysParamEnum_2", "macc-sca-form")),
    ADDWAY_MANUALENTER("MANUALENTER", new MultiLangEnumBridge("手工录入", "SysParamEnum_3", "macc-sca-form")),
    RESTOREDIMENSION_ORGANDMANUORG("B", new MultiLangEnumBridge("核算组织+生产组织", "SysParamEnum_4", "macc-sca-form")),//还原计算维度
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL", new MultiLangEnumBridge("直接调拨单", "SysParamEnum_5", "macc-sca-form")),//还原计算范围
    RESTORECALCRANGE_PURINBILL("PURINBILL", new MultiLangEnumBridge("采购入库单", "SysParamEnum_6", "macc-sca-form"));

    private String value;
    private MultiLangEnumBridge bridge;

    SysParamEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (SysParamEnum se : values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * Public here, so callers holding a constant can read its name directly without the static
     * lookup.
     */
    public String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Throws KDBizException for null or unknown codes, where getName(String) returns null. For
     * example, "B" resolves to RESTOREDIMENSION_ORGANDMANUORG.
     */
    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum sysParamEnum: SysParamEnum.values()) {
            if (sysParamEnum.getValue().equals(value)) {
                return sysParamEnum;
            }
        }
        throw new KDBizException("get system param enum property error: " + value);
    }

}
