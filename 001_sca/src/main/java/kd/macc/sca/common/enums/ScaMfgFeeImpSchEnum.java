/*
 * Options for the manufacturing fee import scheme, where enumName names the option group
 * (valueType, amount or localamt) and value is the code stored for the choice. Lookups search by
 * value only and ignore enumName. Because all values differ, each code still maps to one constant.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

/**
* @Description sca common enum

*/
public enum ScaMfgFeeImpSchEnum {

    VALUETYPE_FIXED("valueType", "FIXED", new MultiLangEnumBridge("固定值", "ScaMfgFeeImpSchEnum_0", "macc-sca-form")),
    VALUETYPE_MATCH("valueType", "MATCH", new MultiLangEnumBridge("按源单匹配", "ScaMfgFeeImpSchEnum_1", "macc-sca-form")),
    AMOUNT_DEBITLOCAL("amount", "debitlocal", new MultiLangEnumBridge("借方发生额", "ScaMfgFeeImpSchEnum_2", "macc-sca-form")),
    AMOUNT_CREDITLOCAL("amount", "creditlocal", new MultiLangEnumBridge("贷方发生额", "ScaMfgFeeImpSchEnum_3", "macc-sca-form")),
    LOCALAMT_AMOUNT("localamt", "e_localamt", new MultiLangEnumBridge("明细•金额", "ScaMfgFeeImpSchEnum_4", "macc-sca-form"));

    /**
     * Group key shared by constants of the same option, such as both amount constants.
     */
    private String enumName;
    private String value;
    private MultiLangEnumBridge bridge;

    ScaMfgFeeImpSchEnum(String enumName, String value, MultiLangEnumBridge bridge) {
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

    /**
     * The null check is needed because the loop calls value.equals, which would throw on null.
     */
    public static String getName(String value) {
        if (value == null) {
            return null;
        }
        for (ScaMfgFeeImpSchEnum se : values()) {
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
     * Comparison is exact, so "debitlocal" finds AMOUNT_DEBITLOCAL, but "DEBITLOCAL" or null
     * throws KDBizException. getName returns null for the same inputs.
     */
    public static ScaMfgFeeImpSchEnum getEnumByValue(String value) {
        for (ScaMfgFeeImpSchEnum mfgFeeImpSchEnum: ScaMfgFeeImpSchEnum.values()) {
            if (mfgFeeImpSchEnum.getValue().equals(value)) {
                return mfgFeeImpSchEnum;
            }
        }
        throw new KDBizException("get sca common enum property error: " + value);
    }
}
