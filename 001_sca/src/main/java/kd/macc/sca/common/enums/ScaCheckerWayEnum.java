/*
 * Cost check modes: check only is "0" and check before calculation is "1", exposed through
 * getValue.
 */
package kd.macc.sca.common.enums;

/**
* @Description 成本核对方式公共枚举

*/
public enum ScaCheckerWayEnum {

    CHECKERWAY_ONlY("0"), CHECKERWAY_BEFORECALC("1");

    private String value;

    ScaCheckerWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
