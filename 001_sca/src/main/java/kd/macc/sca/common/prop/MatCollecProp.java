/*
 * Standalone keys for material collection lines. All nine also appear in MatAllcoProp with the
 * same values.
 */
package kd.macc.sca.common.prop;

public class MatCollecProp {
    public final static String MATERIAL = "material";
    public final static String MATVERSION = "matversion";
    public final static String AUXPTY = "auxpty";
    public final static String QTY = "qty";
    public final static String WAREHOUSE = "warehouse";
    public final static String LOCATION = "location";
    public final static String COSTOBJECT = "costobject";
    public final static String LOTCODERULE = "lotcoderule";
    public final static String UNIT = "unit";

}
