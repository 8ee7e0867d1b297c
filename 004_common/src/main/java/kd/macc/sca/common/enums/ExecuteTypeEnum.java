/*
 * Execution type codes, read through getValue: "task" for task execution and "manual" for manual
 * execution.
 */
package kd.macc.sca.common.enums;

/**
 * 执行类型
 *
 **/
public enum ExecuteTypeEnum {

    EXEC_TASK("task"),
    EXEC_MANUAL("manual");

    private String value;

    ExecuteTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
