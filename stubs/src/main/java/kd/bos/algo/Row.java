// Stand-in for the platform's kd.bos.algo.Row: one row of a DataSet, read by field name or index.
package kd.bos.algo;

import java.math.BigDecimal;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row() {
        this(new RowMeta(), new Object[0]);
    }

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    private Object at(Object key) {
        if (key instanceof Number) {
            return values[((Number) key).intValue()];
        }
        return values[meta.getFieldIndex(String.valueOf(key))];
    }

    public Object get(String name) {
        return at(name);
    }

    public java.math.BigDecimal getBigDecimal(String name) {
        Object v = at(name);
        return v == null ? null : Expr.dec(v);
    }

    public Boolean getBoolean(String name) {
        Object v = at(name);
        return v == null ? null : Expr.truth(v);
    }

    public java.util.Date getDate(String name) {
        return kd.bos.stub.Values.toDate(at(name));
    }

    public Integer getInteger(String name) {
        Object v = at(name);
        return v == null ? null : (int) kd.bos.stub.Values.toLong(v).longValue();
    }

    public Long getLong(Object key) {
        Object v = at(key);
        return v == null ? null : kd.bos.stub.Values.toLong(v);
    }

    public String getString(String name) {
        Object v = at(name);
        return v == null ? null : v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
    }

    Object[] values() {
        return values;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        String[] names = meta.getFieldNames();
        for (int i = 0; i < names.length; i++) {
            sb.append(i == 0 ? "" : ", ").append(names[i]).append('=').append(values[i]);
        }
        return sb.append('}').toString();
    }
}
