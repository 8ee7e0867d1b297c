// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.SysImpEnum (mode of an import from inner systems).
package kd.macc.cad.common.enums;

public enum SysImpEnum {
    /** Import (引入). */
    SYSIMPORT("SYSIMPORT"),
    /** Import that overwrites earlier imported data (覆盖引入). */
    SYSIMPORTCOVER("SYSIMPORTCOVER");

    private final String value;

    SysImpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
