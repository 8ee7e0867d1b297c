// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.ScaAllocEnum (allocation status of material allocation bills).
package kd.macc.cad.common.enums;

public enum ScaAllocEnum {
    /** Allocation status "confirmed" (已确认), same code as kd.macc.sca.common.enums.ScaAllocEnum.ALLOCSTATUS_CONFIRM. */
    ALLOCSTATUS_CONFIRM("2");

    private final String value;

    ScaAllocEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
