// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.AcaMutexEnum (kinds of mutex held per cost account).
package kd.macc.cad.common.enums;

public enum AcaMutexEnum {
    /** Cost reduction calculation (成本还原计算). */
    CALC_COSTREDC("calc_costredc");

    private final String groupKey;

    AcaMutexEnum(String groupKey) {
        this.groupKey = groupKey;
    }

    public String getGroupKey() {
        return groupKey;
    }
}
