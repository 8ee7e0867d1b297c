/*
 * Restore calculation modes, CALC and CHECK, with getEnumByValue mapping a stored code back to its
 * constant.
 */
package kd.macc.sca.common.enums;

import kd.bos.exception.KDBizException;

/**
* @Description 运行分析计算模式

*/
public enum RstoreCalcEnum {

    RESTORE_CALC("CALC"), RESTORE_CHECK("CHECK");

    private String value;

    RstoreCalcEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Scans all constants with a case-sensitive match. Null or unknown input, such as "calc",
     * throws KDBizException naming the value instead of returning null.
     */
    public static RstoreCalcEnum getEnumByValue(String value) {
        for (RstoreCalcEnum rstoreCalc : RstoreCalcEnum.values()) {
            if (rstoreCalc.getValue().equals(value)) {
                return rstoreCalc;
            }
        }
        throw new KDBizException("get rstore calc operation type enum property error: " + value);
    }

}
