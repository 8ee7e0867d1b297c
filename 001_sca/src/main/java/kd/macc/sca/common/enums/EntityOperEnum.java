/*
 * Import operation types whose codes match the constant names minus the OPER_ prefix. getValue
 * gives the code, and there is no lookup from code back to constant.
 */
package kd.macc.sca.common.enums;

/**
* @Description 引入类型

*/
public enum EntityOperEnum {

    OPER_COSTBOM("COSTBOM"), OPER_REFRESHBOM("REFRESHBOM"), OPER_ROUTER("ROUTER"), OPER_REFRESHROUTE(
        "REFRESHROUTE"), OPER_PROREPORT("PROREPORT"), OPER_ODERIMPORT("ODERIMPORT"), OPER_SYSIMPORT(
            "SYSIMPORT"), OPER_IMPORT("IMPORT"), OPER_ALLOC("ALLOC");

    private String value;

    EntityOperEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

}
