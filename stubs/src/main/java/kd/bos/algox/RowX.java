// Stand-in for the platform's kd.bos.algox.RowX: one row handed to and returned by algox functions, read and written by index.
package kd.bos.algox;

public class RowX {
    private final Object[] values;

    public RowX() {
        this(0);
    }

    public RowX(int fieldCount) {
        this.values = new Object[fieldCount];
    }

    // Stand-in internal: a row over the given values.
    public RowX(Object[] values) {
        this.values = values;
    }

    // Stand-in internal.
    public Object get(int index) {
        return values[index];
    }

    // Stand-in internal.
    public Object[] values() {
        return values;
    }

    public java.math.BigDecimal getBigDecimal(int index) {
        return kd.bos.stub.Values.toBigDecimal(values[index], null);
    }

    public Long getLong(int index) {
        return values[index] == null ? null : kd.bos.stub.Values.toLong(values[index]);
    }

    public void set(int index, Object value) {
        values[index] = value;
    }
}
