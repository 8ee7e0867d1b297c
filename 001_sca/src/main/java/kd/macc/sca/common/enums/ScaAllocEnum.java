/*
 * Groups several allocation code sets in one enum: allocation status, allocation type, use type,
 * product allocation class, bill type and manufacturing fee allocation type. Each constant pairs a
 * code with a multilingual name loaded on demand. Because the groups reuse codes, a lookup by code
 * alone resolves to the first matching constant in declaration order.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
* @Description 成本分配公共枚举

*/
public enum ScaAllocEnum {

    ALLOCSTATUS_UNALLOC("0", new MultiLangEnumBridge("未分配", "ScaAllocEnum_0", "macc-sca-form")), ALLOCSTATUS_ALLOC(
        "1",
        new MultiLangEnumBridge("已分配", "ScaAllocEnum_1", "macc-sca-form")), ALLOCSTATUS_CONFIRM("2", new MultiLangEnumBridge("已确认", "ScaAllocEnum_2", "macc-sca-form")), //分配状态
    ALLOCTYP_AUTO("1", new MultiLangEnumBridge("自动分配", "ScaAllocEnum_3", "macc-sca-form")), ALLOCTYPE_MANUAL("2", new MultiLangEnumBridge("手工分配", "ScaAllocEnum_4", "macc-sca-form")), //分配类型
    USETYPE_PUBLIC("1", new MultiLangEnumBridge("共耗", "ScaAllocEnum_5", "macc-sca-form")), USETYPE_DRIECT("2", new MultiLangEnumBridge("直接", "ScaAllocEnum_6", "macc-sca-form")), //使用类型
    NON_PRODUCT_ALLOC("A", new MultiLangEnumBridge("非生产分配", "ScaAllocEnum_7", "macc-sca-form")), //     产品分类
    ASSIST_PRODUCT_ALLOC("B", new MultiLangEnumBridge("辅助生产分配", "ScaAllocEnum_8", "macc-sca-form")), BASIC_PRODUCT_ALLOC("C",
        new MultiLangEnumBridge("基本生产分配", "ScaAllocEnum_9", "macc-sca-form")), MFG_FEE_BILL("A", new MultiLangEnumBridge("制造费用归集", "ScaAllocEnum_10", "macc-sca-form")), //单据类型
    MFG_FEE_BILL_ALLOC_COST_CENTER("B",
        new MultiLangEnumBridge("制造费用分配（成本中心间）", "ScaAllocEnum_11", "macc-sca-form")); //制造费用分配类型

    private String value;
    private MultiLangEnumBridge bridge;

    ScaAllocEnum(String value, MultiLangEnumBridge bridge) {
        this.value = value;
        this.bridge = bridge;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns null for null or unknown codes rather than throwing. For example, getName("1")
     * resolves to the allocated status text, never to automatic allocation or shared use, which
     * share that code.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (ScaAllocEnum se : values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    private String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Unlike getName, this throws KDBizException on an unknown code. getEnumByValue("B") returns
     * ASSIST_PRODUCT_ALLOC, not MFG_FEE_BILL_ALLOC_COST_CENTER.
     */
    public static ScaAllocEnum getEnumByValue(String value) {
        for (ScaAllocEnum allocEnum : ScaAllocEnum.values()) {
            if (allocEnum.getValue().equals(value)) {
                return allocEnum;
            }
        }
        throw new KDBizException("get sca common enum property error: " + value);
    }

}
