// Stand-in for the platform class kd.bos.entity.datamodel.TableValueSetter: values for entry rows created in one batch (field, value, row).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.List;

public class TableValueSetter {
    final List<Object[]> values = new ArrayList<>();
    private int count;

    public TableValueSetter() { }
    public int getCount() {
        return count;
    }
    public void set(String p0, Long p1, int p2) {
        values.add(new Object[] { p0, p1, p2 });
        count = Math.max(count, p2 + 1);
    }
}
