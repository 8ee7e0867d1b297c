// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.constants.ElementConstant (ids of preset cost elements).
package kd.macc.cad.common.constants;

public class ElementConstant {
    /** Preset cost element "resource" (资源). */
    public static final Long RESOURCE_ID = 2L;
    /** Preset cost element "outsourced work" (委外加工). */
    public static final Long OUTWORK_ID = 3L;
}
