// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.constants.DutyIdConstants (ids of the cost-center org duties).
package kd.macc.cad.common.constants;

public class DutyIdConstants {
    /** Org duty "basic production" (基本生产) of bos_costcenter.orgduty. */
    public static final Long BASIC_PRODUCT_ID = 4L;
    /** Org duty "assist production" (辅助生产) of bos_costcenter.orgduty. */
    public static final Long ASSIST_PRODUCT_ID = 5L;
}
