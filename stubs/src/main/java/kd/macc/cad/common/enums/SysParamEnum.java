// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.SysParamEnum (codes stored in the cost parameters cad_sysparam).
package kd.macc.cad.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum SysParamEnum {
    // Add ways of matcollectway / mfgfeebilltype / completetype / resourceusetype.
    ADDWAY_INNERSYSIMPORT("INNERSYSIMPORT", new MultiLangEnumBridge("内部系统引入", "SysParamEnum_0", "macc-cad-common")),
    ADDWAY_TPLIMPORT("TPLIMPORT", new MultiLangEnumBridge("模板引入", "SysParamEnum_1", "macc-cad-common")),
    ADDWAY_APIINTERFACE("APIINTERFACE", new MultiLangEnumBridge("API接口", "SysParamEnum_2", "macc-cad-common")),
    ADDWAY_MANUALENTER("MANUALENTER", new MultiLangEnumBridge("手工录入", "SysParamEnum_3", "macc-cad-common")),
    ADDWAY_OBJECTRULE("OBJECTRULE", new MultiLangEnumBridge("内部系统引入", "SysParamEnum_0", "macc-cad-common")),
    // Calculation dimension of the cost reduction (restoredimension).
    RESTOREDIMENSION_ORG("A", new MultiLangEnumBridge("核算组织", "SysParamEnum_4", "macc-cad-common")),
    RESTOREDIMENSION_ORGANDMANUORG("B", new MultiLangEnumBridge("核算组织+生产组织", "SysParamEnum_5", "macc-cad-common")),
    // Bills included in the cost reduction (multi-select restorecalcrange).
    RESTORECALCRANGE_TRANSDIRBILL("TRANSDIRBILL", new MultiLangEnumBridge("直接调拨单", "SysParamEnum_6", "macc-cad-common")),
    RESTORECALCRANGE_PURINBILL("PURINBILL", new MultiLangEnumBridge("采购入库单", "SysParamEnum_7", "macc-cad-common"));

    private final String value;
    private final MultiLangEnumBridge bridge;

    SysParamEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return bridge.loadKDString();
    }

    public static SysParamEnum getEnumByValue(String value) {
        for (SysParamEnum e : values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new KDBizException("get system param enum property error: " + value);
    }
}
