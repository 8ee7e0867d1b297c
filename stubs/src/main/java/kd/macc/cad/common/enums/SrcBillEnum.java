// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.SrcBillEnum (source bills of the manufacturing-fee import, by source system).
package kd.macc.cad.common.enums;

import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum SrcBillEnum {
    GL_VOUCHER("gl", "gl_voucher", new MultiLangEnumBridge("凭证", "SrcBillEnum_0", "macc-cad-common")),
    AP_FINAPBILL("ap", "ap_finapbill", new MultiLangEnumBridge("财务应付单", "SrcBillEnum_1", "macc-cad-common")),
    AP_PROCESS("ap", "ap_process", new MultiLangEnumBridge("费用处理单", "SrcBillEnum_2", "macc-cad-common"));

    private final String enumName;
    private final String value;
    private final MultiLangEnumBridge bridge;

    SrcBillEnum(String enumName, String value, MultiLangEnumBridge bridge) {
        this.enumName = enumName;
        this.value = value;
        this.bridge = bridge;
    }

    public String getEnumName() {
        return enumName;
    }

    public String getValue() {
        return value;
    }

    public static String getName(String value) {
        for (SrcBillEnum e : values()) {
            if (e.value.equals(value)) {
                return e.bridge.loadKDString();
            }
        }
        return null;
    }
}
