// Stand-in of the cost-accounting-base application's class kd.macc.cad.common.utils.DataSetUtils (DataSet helpers).
package kd.macc.cad.common.utils;

import kd.bos.algo.DataSet;

public class DataSetUtils {

    /** Union of two DataSets with the same row meta; a null side yields the other one. */
    public static DataSet union(DataSet a, DataSet b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        return a.union(b);
    }
}
