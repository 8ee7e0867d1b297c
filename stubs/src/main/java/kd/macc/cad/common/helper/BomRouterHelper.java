// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.BomRouterHelper (material version and auxiliary property switches).
package kd.macc.cad.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class BomRouterHelper {

    /** True when the material has version management enabled. */
    public static boolean isEnableMatversion(DynamicObject material) {
        return material != null && Boolean.TRUE.equals(material.getBoolean("isenablematerialversion"));
    }

    /** True when the material uses auxiliary properties. */
    public static boolean isEnableAuxprop(DynamicObject material) {
        return material != null && Boolean.TRUE.equals(material.getBoolean("isuseauxpty"));
    }
}
