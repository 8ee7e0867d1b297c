/*
 * Codes for diff carry-over bill types and diff allocation rules, each paired with a multilingual
 * display name. Every code is unique, so getName and getEnumByValue map a code to exactly one
 * constant. The two differ only on a miss, where getName returns null and getEnumByValue throws.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
* @Description sca common enum

*/
public enum ScaDiffRuleEnum {

    CARRYOVERBILL_UNABSORBDIFF("UNABSORBDIFF", new MultiLangEnumBridge("未吸收差异单", "ScaDiffRuleEnum_0", "macc-sca-form")),
    CARRYOVERBILL_FINISHDIFFBILL("FINISHDIFFBILL", new MultiLangEnumBridge("完工结算差异单", "ScaDiffRuleEnum_1", "macc-sca-form")),
    DIFFRULE_MANUAL("MANUAL", new MultiLangEnumBridge("手工录入", "ScaDiffRuleEnum_2", "macc-sca-form")),//差异分配规则
    DIFFRULE_MULTIINPUTAMT("MULTIINPUTAMT", new MultiLangEnumBridge("综合销售出库金额/（期初库存余额+本期入库金额）", "ScaDiffRuleEnum_3", "macc-sca-form")),
    DIFFRULE_PRODINPUTAMT("PRODINPUTAMT", new MultiLangEnumBridge("产品销售出库金额/（期初库存余额+本期入库金额）", "ScaDiffRuleEnum_4", "macc-sca-form"));

    private String value;
    private MultiLangEnumBridge bridge;

    ScaDiffRuleEnum(String value, MultiLangEnumBridge bridge) {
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
        for (ScaDiffRuleEnum se : values()) {
            if (value.equals(se.getValue())) {
                return se.getName();
            }
        }
        return null;
    }

    /**
     * The name is fetched from the bridge on each call rather than cached in the constant.
     */
    private String getName() {
        return this.bridge.loadKDString();
    }

    /**
     * Matching is exact and case-sensitive: "MANUAL" gives DIFFRULE_MANUAL, while "manual" or null
     * throws KDBizException with the value in its message.
     */
    public static ScaDiffRuleEnum getEnumByValue(String value) {
        for (ScaDiffRuleEnum scaDiffRuleEnum: ScaDiffRuleEnum.values()) {
            if (scaDiffRuleEnum.getValue().equals(value)) {
                return scaDiffRuleEnum;
            }
        }
        throw new KDBizException("get sca common enum property error: " + value);
    }
}
