// Stand-in for the platform's kd.bos.algo.RowMeta: the columns of a DataSet.
package kd.bos.algo;

public class RowMeta implements Expr.Names {
    private Field[] fields;

    public RowMeta() {
        this(new Field[0]);
    }

    public RowMeta(kd.bos.algo.Field[] fields) {
        this.fields = fields == null ? new Field[0] : fields.clone();
    }

    public int getFieldCount() {
        return fields.length;
    }

    /** The index of a field (names compare without case); throws when absent. */
    public int getFieldIndex(String name) {
        int i = indexOf(name);
        if (i < 0) {
            throw new IllegalArgumentException("Field '" + name + "' is not in the row meta " + java.util.Arrays.toString(getFieldNames()));
        }
        return i;
    }

    @Override
    public int indexOf(String name) {
        if (name == null) {
            return -1;
        }
        for (int i = 0; i < fields.length; i++) {
            if (name.equals(fields[i].getName())) {
                return i;
            }
        }
        for (int i = 0; i < fields.length; i++) {
            if (name.equalsIgnoreCase(fields[i].getName())) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public DataType typeAt(int index) {
        return fields[index].type();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }

    public kd.bos.algo.Field[] getFields() {
        return fields.clone();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
