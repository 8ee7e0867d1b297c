// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.helper.MatAllocDataHelper (source allocation standard of material allocation bills).
package kd.macc.cad.common.helper;

import java.util.Set;

public class MatAllocDataHelper {

    /** Clears the source allocation standard recorded on the material allocation bills (sca_matalloc). */
    public static void setMatAllocStdNull(Set<Long> matAllocBillIds) {
        throw new UnsupportedOperationException("The cost-accounting-base application (kd.macc.cad.*): a working replacement in stubs");
    }
}
