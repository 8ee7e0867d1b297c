/*
 * Copies algox RowX rows into an in-memory list and builds an algo DataSet from them with the
 * given row meta.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algox.RowX;

public class DatSetXUtils {

    private static final String ALGO_KEY = "kd.macc.sca.algox.utils.DatSetXUtils.getDsFromAlgoxRows";

    /**
     * 把算法函数收到的一组 RowX 按 rowMeta 的字段顺序转为 DataSet；algoKey 为空时使用本方法的默认算法标识
     */
    public static DataSet getDsFromAlgoxRows(Iterable<RowX> rows, String algoKey, RowMeta rowMeta) {
        int fieldCount = rowMeta.getFieldCount();
        List<Object[]> values = new ArrayList<>(16);
        for (RowX row : rows) {
            Object[] value = new Object[fieldCount];
            // Values are copied by position 0 to fieldCount-1, so each RowX must hold at least
            // fieldCount columns in the same order as rowMeta.
            for (int i = 0; i < fieldCount; i++) {
                value[i] = row.get(i);
            }
            values.add(value);
        }
        // All rows are buffered before the DataSet is created; only a null key falls back to
        // ALGO_KEY.
        return Algo.create(algoKey == null ? ALGO_KEY : algoKey).createDataSet(values.iterator(), rowMeta);
    }
}
