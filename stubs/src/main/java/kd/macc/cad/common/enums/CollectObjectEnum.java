// Stand-in of the cost-accounting-base application's enum kd.macc.cad.common.enums.CollectObjectEnum (object of a collection report).
package kd.macc.cad.common.enums;

public enum CollectObjectEnum {
    /** Material use collection (材料耗用归集). */
    MAT_USE("MATUSE"),
    /** Resource use collection (资源耗用归集). */
    RESOURCE_USE("RESOURCEUSE");

    private final String obj;

    CollectObjectEnum(String obj) {
        this.obj = obj;
    }

    public String getObj() {
        return obj;
    }
}
