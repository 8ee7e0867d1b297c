// Stand-in for the platform's kd.bos.algo.GroupbyDataSet: group keys and aggregates (sum, max, min, minP) of a DataSet.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class GroupbyDataSet {
    private final MemDataSet source;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>();

    public GroupbyDataSet() {
        this(null, new String[0]);
    }

    GroupbyDataSet(MemDataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public kd.bos.algo.DataSet finish() {
        RowMeta meta = source.getRowMeta();
        List<Expr> keyExprs = new ArrayList<>();
        List<Field> fields = new ArrayList<>();
        for (String k : keys) {
            Expr e = Expr.parse(k, meta);
            keyExprs.add(e);
            fields.add(new Field(e.fieldName() != null ? e.fieldName() : k, e.type(meta)));
        }
        for (String[] a : aggs) {
            int vi = meta.getFieldIndex(a[1]);
            fields.add(new Field(a[2], meta.typeAt(vi)));
        }
        List<Object[]> out = new ArrayList<>();
        Expr.Ctx c = new Expr.Ctx();
        for (List<Object[]> g : source.groups(keyExprs)) {
            Object[] n = new Object[fields.size()];
            Object[] first = g.isEmpty() ? null : g.get(0);
            for (int i = 0; i < keyExprs.size(); i++) {
                c.row = first;
                n[i] = first == null ? null : keyExprs.get(i).eval(c);
            }
            for (int j = 0; j < aggs.size(); j++) {
                n[keyExprs.size() + j] = aggregate(aggs.get(j), g, meta);
            }
            out.add(n);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static Object aggregate(String[] a, List<Object[]> g, RowMeta meta) {
        int vi = meta.getFieldIndex(a[1]);
        Object acc = null;
        if ("minP".equals(a[0])) {
            int oi = meta.getFieldIndex(a[3]);
            Object best = null;
            for (Object[] r : g) {
                if (r[oi] != null && (best == null || Expr.compare(r[oi], best) < 0)) {
                    best = r[oi];
                    acc = r[vi];
                }
            }
            return acc;
        }
        for (Object[] r : g) {
            Object v = r[vi];
            if (v == null) {
                continue;
            }
            switch (a[0]) {
                case "sum":
                    acc = acc == null ? v : Expr.Func.add(acc, v);
                    break;
                case "max":
                    acc = acc == null || Expr.compare(v, acc) > 0 ? v : acc;
                    break;
                default:
                    acc = acc == null || Expr.compare(v, acc) < 0 ? v : acc;
            }
        }
        return acc;
    }

    public kd.bos.algo.GroupbyDataSet max(String field) {
        return max(field, field);
    }

    public kd.bos.algo.GroupbyDataSet max(String field, String alias) {
        aggs.add(new String[] {"max", field, alias});
        return this;
    }

    public kd.bos.algo.GroupbyDataSet min(String field, String alias) {
        aggs.add(new String[] {"min", field, alias});
        return this;
    }

    /** The value of valueField from the row with the lowest orderField. */
    public kd.bos.algo.GroupbyDataSet minP(String orderField, String valueField) {
        aggs.add(new String[] {"minP", valueField, valueField, orderField});
        return this;
    }

    public kd.bos.algo.GroupbyDataSet sum(String field) {
        aggs.add(new String[] {"sum", field, field});
        return this;
    }
}
