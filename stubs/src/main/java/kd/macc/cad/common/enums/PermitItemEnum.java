// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.PermitItemEnum (permission items).
package kd.macc.cad.common.enums;

public enum PermitItemEnum {
    /** Permission item "New" (新增). */
    ITEM_NEW("47156aff000000ac");

    private final String key;

    PermitItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
