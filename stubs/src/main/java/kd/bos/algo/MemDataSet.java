// Stand-in for the platform's DataSet implementation: rows held in memory, each operation giving a new DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MemDataSet implements DataSet {
    private final RowMeta meta;
    private final List<Object[]> rows;
    private int cursor;

    MemDataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    /** A DataSet over rows read through JDBC (column types from java.sql.Types). */
    public static DataSet fromJdbc(String[] names, int[] sqlTypes, List<Object[]> rows) {
        Field[] fields = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fields[i] = new Field(names[i], typeOfSql(sqlTypes[i]));
        }
        return new MemDataSet(new RowMeta(fields), new ArrayList<>(rows));
    }

    private static DataType typeOfSql(int t) {
        switch (t) {
            case Types.BIGINT:
                return DataType.LongType;
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                return Expr.INT;
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return DataType.BigDecimalType;
            case Types.BOOLEAN:
            case Types.BIT:
                return Expr.BOOL;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Expr.DATE;
            case Types.NULL:
                return Expr.ANY;
            default:
                return DataType.StringType;
        }
    }

    private List<Object[]> remaining() {
        return rows.subList(cursor, rows.size());
    }

    @Override
    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public boolean hasNext() {
        return cursor < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, rows.get(cursor++));
    }

    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return MemDataSet.this.hasNext();
            }

            public Row next() {
                return MemDataSet.this.next();
            }
        };
    }

    @Override
    public void close() {
        cursor = rows.size();
    }

    @Override
    public boolean isEmpty() {
        return !hasNext();
    }

    @Override
    public DataSet copy() {
        return new MemDataSet(meta, new ArrayList<>(remaining()));
    }

    @Override
    public int count(String field, boolean distinct) {
        if (!distinct) {
            return remaining().size();
        }
        int i = meta.getFieldIndex(field);
        Set<Object> seen = new LinkedHashSet<>();
        for (Object[] r : remaining()) {
            seen.add(key(r[i]));
        }
        return seen.size();
    }

    static Object key(Object v) {
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return d.signum() == 0 ? BigDecimal.ZERO : d;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    static List<Object> keyOf(Object[] r, int[] idx) {
        List<Object> k = new ArrayList<>(idx.length);
        for (int i : idx) {
            k.add(key(r[i]));
        }
        return k;
    }

    @Override
    public DataSet distinct() {
        Set<List<Object>> seen = new java.util.HashSet<>();
        List<Object[]> out = new ArrayList<>();
        int[] all = new int[meta.getFieldCount()];
        for (int i = 0; i < all.length; i++) {
            all[i] = i;
        }
        for (Object[] r : remaining()) {
            if (seen.add(keyOf(r, all))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet filter(String expression) {
        Expr e = Expr.parse(expression, meta);
        Expr.Ctx c = new Expr.Ctx();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            c.row = r;
            if (Expr.truth(e.eval(c))) {
                out.add(r);
            }
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Expr e = Expr.parse(expression, meta);
        Field[] fields = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + 1);
        fields[fields.length - 1] = new Field(alias, e.type(meta));
        Expr.Ctx c = new Expr.Ctx();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : remaining()) {
            c.row = r;
            Object[] n = Arrays.copyOf(r, fields.length);
            n[fields.length - 1] = e.eval(c);
            out.add(n);
        }
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public DataSet select(Object fields) {
        String list = fields instanceof String[] ? String.join(",", (String[]) fields) : String.valueOf(fields);
        return project(Expr.parseItems(list, meta), null);
    }

    /** Evaluates select items over the rows, or over groups when groups is not null. */
    private DataSet project(List<Expr.Item> items, List<List<Object[]>> groups) {
        List<Field> outFields = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (Expr.Item it : items) {
            if (it.star) {
                for (int i = 0; i < meta.getFieldCount(); i++) {
                    outFields.add(meta.getFields()[i]);
                    exprs.add(new Expr.Ref(meta.getFields()[i].getName(), meta));
                }
            } else {
                outFields.add(new Field(it.name, it.expr.type(meta)));
                exprs.add(it.expr);
            }
        }
        RowMeta outMeta = new RowMeta(outFields.toArray(new Field[0]));
        Expr.Ctx c = new Expr.Ctx();
        c.outputNames = outMeta;
        List<Object[]> out = new ArrayList<>();
        if (groups == null) {
            for (Object[] r : remaining()) {
                c.row = r;
                Object[] n = new Object[exprs.size()];
                for (int i = 0; i < n.length; i++) {
                    n[i] = exprs.get(i).eval(c);
                }
                out.add(n);
                c.previousOutput = n;
            }
        } else {
            for (List<Object[]> g : groups) {
                c.group = g;
                c.row = g.isEmpty() ? new Object[meta.getFieldCount()] : g.get(0);
                Object[] n = new Object[exprs.size()];
                for (int i = 0; i < n.length; i++) {
                    n[i] = exprs.get(i).eval(c);
                }
                out.add(n);
            }
        }
        return new MemDataSet(outMeta, out);
    }

    private static final Pattern SQL = Pattern.compile("(?is)^\\s*select\\s+(.*?)(?:\\s+from\\s+\\w+)?(?:\\s+where\\s+(.*?))?(?:\\s+group\\s+by\\s+(.*?))?(?:\\s+order\\s+by\\s+(.*?))?\\s*$");

    @Override
    public DataSet executeSql(String sql) {
        Matcher m = SQL.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported DataSet SQL: " + sql);
        }
        MemDataSet src = this;
        if (m.group(2) != null) {
            src = (MemDataSet) filter(m.group(2));
        }
        List<Expr.Item> items = Expr.parseItems(m.group(1), meta);
        boolean agg = m.group(3) != null;
        for (Expr.Item it : items) {
            agg |= !it.star && it.expr.isAggregate();
        }
        DataSet result;
        if (agg) {
            List<Expr> keys = new ArrayList<>();
            if (m.group(3) != null) {
                for (String k : kd.bos.stub.Query.splitTop(m.group(3))) {
                    keys.add(Expr.parse(k.trim(), meta));
                }
            }
            result = src.project(items, src.groups(keys));
        } else {
            result = src.project(items, null);
        }
        if (m.group(4) != null) {
            result = result.orderBy(kd.bos.stub.Query.splitTop(m.group(4)).toArray(new String[0]));
        }
        return result;
    }

    /** Rows grouped by the values of the key expressions, in order of first appearance (one group when there are no keys). */
    List<List<Object[]>> groups(List<Expr> keys) {
        java.util.LinkedHashMap<List<Object>, List<Object[]>> map = new java.util.LinkedHashMap<>();
        Expr.Ctx c = new Expr.Ctx();
        for (Object[] r : remaining()) {
            c.row = r;
            List<Object> k = new ArrayList<>();
            for (Expr e : keys) {
                k.add(key(e.eval(c)));
            }
            map.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        List<List<Object[]>> out = new ArrayList<>(map.values());
        if (keys.isEmpty() && out.isEmpty()) {
            out.add(new ArrayList<>());
        }
        return out;
    }

    List<Object[]> rows() {
        return remaining();
    }

    @Override
    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(this, new String[0]);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, (MemDataSet) other, false, null);
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new JoinDataSet(this, (MemDataSet) other, type == JoinType.LEFT, null);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, (MemDataSet) other, true, null);
    }

    @Override
    public JoinDataSet leftJoin(DataSet other, JoinHint hint) {
        return new JoinDataSet(this, (MemDataSet) other, true, hint);
    }

    @Override
    public DataSet orderBy(String[] fields) {
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] w = f.trim().split("\\s+");
            int i = meta.getFieldIndex(w[0]);
            boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Object[]> one = (a, b) -> {
                Object x = a[i];
                Object y = b[i];
                int k = x == null ? (y == null ? 0 : -1) : y == null ? 1 : Expr.compare(x, y);
                return desc ? -k : k;
            };
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        List<Object[]> out = new ArrayList<>(remaining());
        if (cmp != null) {
            out.sort(cmp);
        }
        return new MemDataSet(meta, out);
    }

    @Override
    public DataSet union(DataSet other) {
        MemDataSet o = (MemDataSet) other;
        if (o.meta.getFieldCount() != meta.getFieldCount()) {
            throw new IllegalArgumentException("union needs the same number of fields: " + meta + " and " + o.meta);
        }
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].type() == Expr.ANY) {
                fields[i] = new Field(fields[i].getName(), o.meta.typeAt(i));
            }
        }
        List<Object[]> out = new ArrayList<>(remaining());
        out.addAll(o.remaining());
        return new MemDataSet(new RowMeta(fields), out);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : remaining()) {
            sb.append('\n').append(Arrays.toString(r));
        }
        return sb.toString();
    }
}
