// Stand-in for the platform's kd.bos.algo.JoinDataSet: an inner or left join of two DataSets on field pairs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final MemDataSet left;
    private final MemDataSet right;
    private final boolean leftJoin;
    private final JoinHint hint;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    public JoinDataSet() {
        this(null, null, false, null);
    }

    JoinDataSet(MemDataSet left, MemDataSet right, boolean leftJoin, JoinHint hint) {
        this.left = left;
        this.right = right;
        this.leftJoin = leftJoin;
        this.hint = hint;
    }

    public kd.bos.algo.JoinDataSet on(String leftField, String rightField) {
        on.add(new String[] {leftField, rightField});
        return this;
    }

    public kd.bos.algo.JoinDataSet select(String[] fields) {
        this.leftFields = fields;
        this.rightFields = null;
        return this;
    }

    public kd.bos.algo.JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public kd.bos.algo.DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        int ln = lm.getFieldCount();
        int[] li = new int[on.size()];
        int[] ri = new int[on.size()];
        for (int i = 0; i < on.size(); i++) {
            li[i] = lm.getFieldIndex(on.get(i)[0]);
            ri[i] = rm.getFieldIndex(on.get(i)[1]);
        }
        Field[] all = new Field[ln + rm.getFieldCount()];
        System.arraycopy(lm.getFields(), 0, all, 0, ln);
        System.arraycopy(rm.getFields(), 0, all, ln, rm.getFieldCount());
        RowMeta leftFirst = new RowMeta(all);
        Expr.Names rightFirst = new Expr.Names() {
            public int indexOf(String name) {
                int i = rm.indexOf(name);
                return i >= 0 ? ln + i : lm.indexOf(name);
            }

            public DataType typeAt(int index) {
                return leftFirst.typeAt(index);
            }
        };
        List<Expr.Item> items = new ArrayList<>();
        if (leftFields == null) {
            for (String n : lm.getFieldNames()) {
                items.add(new Expr.Item(new Expr.Ref(n, lm), n, false));
            }
            for (String n : rm.getFieldNames()) {
                if (lm.indexOf(n) < 0) {
                    items.add(new Expr.Item(new Expr.Ref(n, rightFirst), n, false));
                }
            }
        } else {
            items.addAll(Expr.parseItems(String.join(",", leftFields), leftFirst));
            if (rightFields != null && rightFields.length > 0) {
                items.addAll(Expr.parseItems(String.join(",", rightFields), rightFirst));
            }
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows()) {
            index.computeIfAbsent(MemDataSet.keyOf(r, ri), k -> new ArrayList<>()).add(r);
        }
        Object[] nullRight = new Object[rm.getFieldCount()];
        if (hint != null && hint.nullAsZero()) {
            for (int i = 0; i < nullRight.length; i++) {
                DataType t = rm.typeAt(i);
                nullRight[i] = t == DataType.BigDecimalType ? java.math.BigDecimal.ZERO : t == DataType.LongType ? (Object) 0L : t == Expr.INT ? (Object) 0 : null;
            }
        }
        List<Object[]> joined = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object> k = MemDataSet.keyOf(l, li);
            List<Object[]> matches = k.contains(null) ? null : index.get(k);
            if (matches != null) {
                for (Object[] r : matches) {
                    joined.add(concat(l, r));
                }
            } else if (leftJoin) {
                joined.add(concat(l, nullRight));
            }
        }
        List<Field> fields = new ArrayList<>();
        for (Expr.Item it : items) {
            fields.add(new Field(it.name, it.expr.type(it.expr instanceof Expr.Ref ? leftFirst : leftFirst)));
        }
        Expr.Ctx c = new Expr.Ctx();
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : joined) {
            c.row = row;
            Object[] n = new Object[items.size()];
            for (int i = 0; i < n.length; i++) {
                n[i] = items.get(i).expr.eval(c);
            }
            out.add(n);
        }
        return new MemDataSet(new RowMeta(fields.toArray(new Field[0])), out);
    }

    private static Object[] concat(Object[] a, Object[] b) {
        Object[] n = new Object[a.length + b.length];
        System.arraycopy(a, 0, n, 0, a.length);
        System.arraycopy(b, 0, n, a.length, b.length);
        return n;
    }
}
