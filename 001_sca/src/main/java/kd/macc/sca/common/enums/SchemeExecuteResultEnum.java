/*
 * Scheme execution result codes: "1" for success and "2" for failure, read through getValue.
 */
package kd.macc.sca.common.enums;

/**
* @Description 处理方案计算状态

*/
public enum SchemeExecuteResultEnum {

    SUCCESS("1"), FAIL("2");

    private String value;

    SchemeExecuteResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
