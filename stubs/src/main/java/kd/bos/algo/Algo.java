// Stand-in for the platform's kd.bos.algo.Algo: creates DataSets from rows.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private final String key;

    public Algo() {
        this(null);
    }

    private Algo(String key) {
        this.key = key;
    }

    public static kd.bos.algo.Algo create(String key) {
        return new Algo(key);
    }

    public kd.bos.algo.DataSet createDataSet(java.util.Iterator<Object[]> rows, kd.bos.algo.RowMeta meta) {
        List<Object[]> list = new ArrayList<>();
        while (rows.hasNext()) {
            Object[] r = rows.next();
            Object[] copy = new Object[meta.getFieldCount()];
            System.arraycopy(r, 0, copy, 0, Math.min(r.length, copy.length));
            list.add(copy);
        }
        return new MemDataSet(meta, list);
    }
}
