// Stand-in for the platform's DataSet expression language: parses and evaluates select/filter/addField/executeSql expressions over rows.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

abstract class Expr {
    /** Resolves a field name to its index in the evaluated row (-1 when absent). */
    interface Names {
        int indexOf(String name);

        DataType typeAt(int index);
    }

    /** Evaluation context: the current row, the rows of its group (for aggregates) and the previous output row. */
    static final class Ctx {
        Object[] row;
        List<Object[]> group;
        Object[] previousOutput;
        Names outputNames;
    }

    static final DataType INT = new DataType("IntegerType");
    static final DataType BOOL = new DataType("BooleanType");
    static final DataType DATE = new DataType("DateType");
    static final DataType ANY = new DataType("AnyType");

    String text;

    abstract Object eval(Ctx c);

    abstract DataType type(Names n);

    boolean isAggregate() {
        return false;
    }

    /** The plain field name when this is a field reference, else null. */
    String fieldName() {
        return null;
    }

    // ------------------------------------------------------------- parsing

    static Expr parse(String s, Names names) {
        Parser p = new Parser(s, names);
        Expr e = p.expr();
        p.expectEnd();
        return e;
    }

    /** One item of a select list: expression and output name. */
    static final class Item {
        final Expr expr;
        final String name;
        final boolean star;

        Item(Expr expr, String name, boolean star) {
            this.expr = expr;
            this.name = name;
            this.star = star;
        }
    }

    static List<Item> parseItems(String s, Names names) {
        Parser p = new Parser(s, names);
        List<Item> items = p.items();
        p.expectEnd();
        return items;
    }

    static final class Parser {
        final List<String> toks = new ArrayList<>();
        final String src;
        final Names names;
        int pos;

        Parser(String s, Names names) {
            this.src = s;
            this.names = names;
            tokenize(s);
        }

        private void tokenize(String s) {
            int i = 0;
            while (i < s.length()) {
                char c = s.charAt(i);
                if (Character.isWhitespace(c)) {
                    i++;
                } else if (c == '\'') {
                    StringBuilder sb = new StringBuilder("'");
                    int j = i + 1;
                    while (j < s.length()) {
                        if (s.charAt(j) == '\'') {
                            if (j + 1 < s.length() && s.charAt(j + 1) == '\'') {
                                sb.append('\'');
                                j += 2;
                                continue;
                            }
                            break;
                        }
                        sb.append(s.charAt(j++));
                    }
                    toks.add(sb.toString());
                    i = j + 1;
                } else if (Character.isDigit(c) || (c == '.' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1)))) {
                    int j = i;
                    while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                        j++;
                    }
                    if (j < s.length() && (s.charAt(j) == 'L' || s.charAt(j) == 'l')) {
                        j++;
                    }
                    toks.add("#" + s.substring(i, j));
                    i = j;
                } else if (Character.isLetter(c) || c == '_' || c == '$') {
                    int j = i;
                    while (j < s.length() && (Character.isLetterOrDigit(s.charAt(j)) || s.charAt(j) == '_' || s.charAt(j) == '.' || s.charAt(j) == '$')) {
                        j++;
                    }
                    toks.add(s.substring(i, j));
                    i = j;
                } else if (c == '`' || c == '"') {
                    int j = s.indexOf(c, i + 1);
                    toks.add(s.substring(i + 1, j));
                    i = j + 1;
                } else {
                    String two = i + 1 < s.length() ? s.substring(i, i + 2) : "";
                    if (two.equals("!=") || two.equals("<>") || two.equals(">=") || two.equals("<=") || two.equals("==") || two.equals("||")) {
                        toks.add(two);
                        i += 2;
                    } else {
                        toks.add(String.valueOf(c));
                        i++;
                    }
                }
            }
        }

        String peek() {
            return pos < toks.size() ? toks.get(pos) : null;
        }

        boolean peekIs(String kw) {
            String t = peek();
            return t != null && t.equalsIgnoreCase(kw);
        }

        boolean accept(String kw) {
            if (peekIs(kw)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String kw) {
            if (!accept(kw)) {
                throw error("expected '" + kw + "'");
            }
        }

        void expectEnd() {
            if (pos < toks.size()) {
                throw error("unexpected '" + peek() + "'");
            }
        }

        IllegalArgumentException error(String msg) {
            return new IllegalArgumentException("Expression '" + src + "': " + msg);
        }

        List<Item> items() {
            List<Item> items = new ArrayList<>();
            do {
                int start = pos;
                if (accept("*")) {
                    items.add(new Item(null, "*", true));
                    continue;
                }
                Expr e = expr();
                String name;
                if (accept("as")) {
                    name = next();
                } else if (peek() != null && !peek().equals(",") && isIdent(peek()) && !isKeyword(peek())) {
                    name = next();
                } else {
                    name = e.fieldName() != null ? e.fieldName() : String.join(" ", toks.subList(start, pos)).replace("#", "");
                }
                items.add(new Item(e, name, false));
            } while (accept(","));
            return items;
        }

        String next() {
            if (pos >= toks.size()) {
                throw error("unexpected end");
            }
            return toks.get(pos++);
        }

        Expr expr() {
            int start = pos;
            Expr e = or();
            e.text = String.join(" ", toks.subList(start, pos));
            return e;
        }

        Expr or() {
            Expr l = and();
            while (accept("or")) {
                l = new Logic(false, l, and());
            }
            return l;
        }

        Expr and() {
            Expr l = not();
            while (accept("and")) {
                l = new Logic(true, l, not());
            }
            return l;
        }

        Expr not() {
            if (accept("not")) {
                return new Not(not());
            }
            return cmp();
        }

        Expr cmp() {
            Expr l = add();
            String t = peek();
            if (t == null) {
                return l;
            }
            if (accept("is")) {
                boolean neg = accept("not");
                expect("null");
                return new IsNull(l, neg);
            }
            boolean neg = false;
            if (peekIs("not") && pos + 1 < toks.size() && (toks.get(pos + 1).equalsIgnoreCase("in") || toks.get(pos + 1).equalsIgnoreCase("like"))) {
                pos++;
                neg = true;
            }
            if (accept("in")) {
                expect("(");
                List<Expr> list = new ArrayList<>();
                if (!peekIs(")")) {
                    do {
                        list.add(expr());
                    } while (accept(","));
                }
                expect(")");
                return new In(l, list, neg);
            }
            if (accept("like")) {
                return new Like(l, add(), neg);
            }
            switch (t) {
                case "=":
                case "==":
                case "!=":
                case "<>":
                case ">":
                case "<":
                case ">=":
                case "<=": {
                    pos++;
                    Expr r = add();
                    String op = "==".equals(t) ? "=" : "<>".equals(t) ? "!=" : t;
                    if (r instanceof Lit && ((Lit) r).value == null && ("=".equals(op) || "!=".equals(op))) {
                        return new IsNull(l, "!=".equals(op));
                    }
                    return new Cmp(op, l, r);
                }
                default:
                    return l;
            }
        }

        Expr add() {
            Expr l = mul();
            while (true) {
                if (accept("+")) {
                    l = new Arith('+', l, mul());
                } else if (accept("-")) {
                    l = new Arith('-', l, mul());
                } else if (accept("||")) {
                    l = new Func("concat", java.util.Arrays.asList(l, mul()), names);
                } else {
                    return l;
                }
            }
        }

        Expr mul() {
            Expr l = unary();
            while (true) {
                if (accept("*")) {
                    l = new Arith('*', l, unary());
                } else if (accept("/")) {
                    l = new Arith('/', l, unary());
                } else if (accept("%")) {
                    l = new Arith('%', l, unary());
                } else {
                    return l;
                }
            }
        }

        Expr unary() {
            if (accept("-")) {
                return new Arith('-', new Lit(0), unary());
            }
            if (accept("+")) {
                return unary();
            }
            return primary();
        }

        Expr primary() {
            String t = next();
            if (t.startsWith("#")) {
                String n = t.substring(1);
                if (n.endsWith("L") || n.endsWith("l")) {
                    return new Lit(Long.valueOf(n.substring(0, n.length() - 1)));
                }
                if (n.contains(".")) {
                    return new Lit(new BigDecimal(n));
                }
                long v = Long.parseLong(n);
                return new Lit(v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v);
            }
            if (t.startsWith("'")) {
                return new Lit(t.substring(1));
            }
            if (t.equals("(")) {
                Expr e = expr();
                expect(")");
                return e;
            }
            if (t.equalsIgnoreCase("null")) {
                return new Lit(null);
            }
            if (t.equalsIgnoreCase("true")) {
                return new Lit(Boolean.TRUE);
            }
            if (t.equalsIgnoreCase("false")) {
                return new Lit(Boolean.FALSE);
            }
            if (t.equalsIgnoreCase("case")) {
                Expr operand = peekIs("when") ? null : expr();
                List<Expr[]> whens = new ArrayList<>();
                while (accept("when")) {
                    Expr w = expr();
                    expect("then");
                    Expr th = expr();
                    whens.add(new Expr[] {operand == null ? w : new Cmp("=", operand, w), th});
                }
                Expr els = accept("else") ? expr() : new Lit(null);
                expect("end");
                return new Case(whens, els);
            }
            if (isIdent(t)) {
                if (t.equalsIgnoreCase("prerowvalue") && accept("(")) {
                    String field = next();
                    expect(")");
                    Lit arg = new Lit(field);
                    return new Func("prerowvalue", java.util.Collections.singletonList(arg), names);
                }
                if (accept("(")) {
                    List<Expr> args = new ArrayList<>();
                    boolean distinct = accept("distinct");
                    if (accept("*")) {
                        args.add(new Lit(1));
                    } else if (!peekIs(")")) {
                        do {
                            args.add(expr());
                        } while (accept(","));
                    }
                    expect(")");
                    Func f = new Func(t.toLowerCase(), args, names);
                    f.distinct = distinct;
                    return f;
                }
                return new Ref(t, names);
            }
            throw error("unexpected '" + t + "'");
        }

        static boolean isIdent(String t) {
            return t != null && !t.isEmpty() && (Character.isLetter(t.charAt(0)) || t.charAt(0) == '_' || t.charAt(0) == '$');
        }

        static boolean isKeyword(String t) {
            switch (t.toLowerCase()) {
                case "and":
                case "or":
                case "not":
                case "is":
                case "in":
                case "like":
                case "as":
                case "when":
                case "then":
                case "else":
                case "end":
                case "group":
                case "order":
                case "where":
                case "from":
                    return true;
                default:
                    return false;
            }
        }
    }

    // ------------------------------------------------------------- values

    static boolean isNum(Object o) {
        return o instanceof Number;
    }

    static BigDecimal dec(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return BigDecimal.valueOf(((Number) o).longValue());
        }
        if (o instanceof Number) {
            return new BigDecimal(o.toString());
        }
        if (o instanceof Boolean) {
            return (Boolean) o ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return new BigDecimal(o.toString().trim());
    }

    static boolean truth(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o != null && ("1".equals(o.toString()) || "true".equalsIgnoreCase(o.toString()));
    }

    /** Compares two non-null values: numbers as numbers, dates as dates, the rest as text. */
    static int compare(Object a, Object b) {
        if (a instanceof Character) {
            a = a.toString();
        }
        if (b instanceof Character) {
            b = b.toString();
        }
        if (isNum(a) && isNum(b)) {
            return dec(a).compareTo(dec(b));
        }
        if (isNum(a) || isNum(b)) {
            try {
                return dec(a).compareTo(dec(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        return a.toString().compareTo(b.toString());
    }

    static DataType typeOf(Object v) {
        if (v == null) {
            return ANY;
        }
        if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            return DataType.BigDecimalType;
        }
        if (v instanceof Long) {
            return DataType.LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return INT;
        }
        if (v instanceof Boolean) {
            return BOOL;
        }
        if (v instanceof Date) {
            return DATE;
        }
        return DataType.StringType;
    }

    static DataType numeric(DataType a, DataType b) {
        if (a == DataType.BigDecimalType || b == DataType.BigDecimalType) {
            return DataType.BigDecimalType;
        }
        if (a == DataType.LongType || b == DataType.LongType) {
            return DataType.LongType;
        }
        if (a == INT && b == INT) {
            return INT;
        }
        if (a == ANY) {
            return b;
        }
        if (b == ANY) {
            return a;
        }
        return DataType.BigDecimalType;
    }

    // ------------------------------------------------------------- nodes

    static final class Lit extends Expr {
        final Object value;

        Lit(Object value) {
            this.value = value;
        }

        Object eval(Ctx c) {
            return value;
        }

        DataType type(Names n) {
            return typeOf(value);
        }
    }

    static final class Ref extends Expr {
        final String name;
        final int index;

        Ref(String name, Names names) {
            this.name = name;
            this.index = names.indexOf(name);
            if (index < 0) {
                throw new IllegalArgumentException("Field '" + name + "' is not in the data set");
            }
        }

        Object eval(Ctx c) {
            return c.row[index];
        }

        DataType type(Names n) {
            return n.typeAt(index);
        }

        String fieldName() {
            return name;
        }
    }

    /** A node whose value is a truth value. */
    abstract static class Condition extends Expr {
        DataType type(Names n) {
            return BOOL;
        }
    }

    static final class Logic extends Condition {
        final boolean and;
        final Expr l;
        final Expr r;

        Logic(boolean and, Expr l, Expr r) {
            this.and = and;
            this.l = l;
            this.r = r;
        }

        Object eval(Ctx c) {
            boolean a = truth(l.eval(c));
            if (and) {
                return a && truth(r.eval(c));
            }
            return a || truth(r.eval(c));
        }
    }

    static final class Not extends Condition {
        final Expr e;

        Not(Expr e) {
            this.e = e;
        }

        Object eval(Ctx c) {
            return !truth(e.eval(c));
        }
    }

    static final class IsNull extends Condition {
        final Expr e;
        final boolean neg;

        IsNull(Expr e, boolean neg) {
            this.e = e;
            this.neg = neg;
        }

        Object eval(Ctx c) {
            return (e.eval(c) == null) != neg;
        }
    }

    static final class Cmp extends Condition {
        final String op;
        final Expr l;
        final Expr r;

        Cmp(String op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        Object eval(Ctx c) {
            Object a = l.eval(c);
            Object b = r.eval(c);
            if (a == null || b == null) {
                return false;
            }
            int k = compare(a, b);
            switch (op) {
                case "=":
                    return k == 0;
                case "!=":
                    return k != 0;
                case ">":
                    return k > 0;
                case "<":
                    return k < 0;
                case ">=":
                    return k >= 0;
                default:
                    return k <= 0;
            }
        }
    }

    static final class In extends Condition {
        final Expr e;
        final List<Expr> list;
        final boolean neg;

        In(Expr e, List<Expr> list, boolean neg) {
            this.e = e;
            this.list = list;
            this.neg = neg;
        }

        Object eval(Ctx c) {
            Object v = e.eval(c);
            if (v == null) {
                return false;
            }
            for (Expr x : list) {
                Object o = x.eval(c);
                if (o != null && compare(v, o) == 0) {
                    return !neg;
                }
            }
            return neg;
        }
    }

    static final class Like extends Condition {
        final Expr e;
        final Expr pattern;
        final boolean neg;

        Like(Expr e, Expr pattern, boolean neg) {
            this.e = e;
            this.pattern = pattern;
            this.neg = neg;
        }

        Object eval(Ctx c) {
            Object v = e.eval(c);
            Object p = pattern.eval(c);
            if (v == null || p == null) {
                return false;
            }
            StringBuilder re = new StringBuilder();
            for (char ch : p.toString().toCharArray()) {
                re.append(ch == '%' ? ".*" : ch == '_' ? "." : java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
            return v.toString().matches("(?s)" + re) != neg;
        }
    }

    static final class Arith extends Expr {
        final char op;
        final Expr l;
        final Expr r;

        Arith(char op, Expr l, Expr r) {
            this.op = op;
            this.l = l;
            this.r = r;
        }

        Object eval(Ctx c) {
            Object a = l.eval(c);
            Object b = r.eval(c);
            if (a == null || b == null) {
                return null;
            }
            if (op == '+' && (a instanceof String || b instanceof String) && !(isNumText(a) && isNumText(b))) {
                return a.toString() + b;
            }
            if (op == '/' || a instanceof BigDecimal || b instanceof BigDecimal || a instanceof Double || b instanceof Double
                    || a instanceof String || b instanceof String) {
                BigDecimal x = dec(a);
                BigDecimal y = dec(b);
                switch (op) {
                    case '+':
                        return x.add(y);
                    case '-':
                        return x.subtract(y);
                    case '*':
                        return x.multiply(y);
                    case '%':
                        return y.signum() == 0 ? null : x.remainder(y);
                    default:
                        return y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL128);
                }
            }
            long x = ((Number) a).longValue();
            long y = ((Number) b).longValue();
            long v;
            switch (op) {
                case '+':
                    v = x + y;
                    break;
                case '-':
                    v = x - y;
                    break;
                case '*':
                    v = x * y;
                    break;
                default:
                    if (y == 0) {
                        return null;
                    }
                    v = x % y;
            }
            if (a instanceof Integer && b instanceof Integer && v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE) {
                return (int) v;
            }
            return v;
        }

        private static boolean isNumText(Object o) {
            if (o instanceof Number) {
                return true;
            }
            try {
                new BigDecimal(o.toString().trim());
                return true;
            } catch (NumberFormatException e) {
                return false;
            }
        }

        DataType type(Names n) {
            DataType a = l.type(n);
            DataType b = r.type(n);
            if (op == '+' && (a == DataType.StringType || b == DataType.StringType)) {
                return DataType.StringType;
            }
            if (op == '/') {
                return DataType.BigDecimalType;
            }
            return numeric(a, b);
        }

        boolean isAggregate() {
            return l.isAggregate() || r.isAggregate();
        }
    }

    static final class Case extends Expr {
        final List<Expr[]> whens;
        final Expr els;

        Case(List<Expr[]> whens, Expr els) {
            this.whens = whens;
            this.els = els;
        }

        Object eval(Ctx c) {
            for (Expr[] w : whens) {
                if (truth(w[0].eval(c))) {
                    return w[1].eval(c);
                }
            }
            return els.eval(c);
        }

        DataType type(Names n) {
            DataType t = ANY;
            for (Expr[] w : whens) {
                t = merge(t, w[1].type(n));
            }
            return merge(t, els.type(n));
        }

        private static DataType merge(DataType a, DataType b) {
            if (a == ANY) {
                return b;
            }
            if (b == ANY || a == b) {
                return a;
            }
            boolean an = a == INT || a == DataType.LongType || a == DataType.BigDecimalType;
            boolean bn = b == INT || b == DataType.LongType || b == DataType.BigDecimalType;
            return an && bn ? numeric(a, b) : a;
        }

        boolean isAggregate() {
            for (Expr[] w : whens) {
                if (w[0].isAggregate() || w[1].isAggregate()) {
                    return true;
                }
            }
            return els.isAggregate();
        }
    }

    static final class Func extends Expr {
        final String name;
        final List<Expr> args;
        final Names names;
        boolean distinct;

        Func(String name, List<Expr> args, Names names) {
            this.name = name;
            this.args = args;
            this.names = names;
        }

        boolean isAggregate() {
            switch (name) {
                case "sum":
                case "max":
                case "min":
                case "count":
                case "avg":
                    return true;
                default:
                    return false;
            }
        }

        Object eval(Ctx c) {
            switch (name) {
                case "sum":
                case "max":
                case "min":
                case "count":
                case "avg":
                    return aggregate(c);
                case "concat": {
                    StringBuilder sb = new StringBuilder();
                    for (Expr a : args) {
                        Object v = a.eval(c);
                        if (v != null) {
                            sb.append(v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString());
                        }
                    }
                    return sb.toString();
                }
                case "prerowvalue": {
                    String field = (String) ((Lit) args.get(0)).value;
                    int i = c.outputNames == null ? -1 : c.outputNames.indexOf(field);
                    if (c.previousOutput == null || i < 0) {
                        return BigDecimal.ZERO;
                    }
                    return c.previousOutput[i];
                }
                case "abs": {
                    Object v = args.get(0).eval(c);
                    return v == null ? null : v instanceof Long ? (Object) Math.abs((Long) v) : v instanceof Integer ? (Object) Math.abs((Integer) v) : dec(v).abs();
                }
                case "round": {
                    Object v = args.get(0).eval(c);
                    int scale = args.size() > 1 ? ((Number) args.get(1).eval(c)).intValue() : 0;
                    return v == null ? null : dec(v).setScale(scale, java.math.RoundingMode.HALF_UP);
                }
                case "isnull":
                case "ifnull":
                case "coalesce":
                case "nvl": {
                    for (Expr a : args) {
                        Object v = a.eval(c);
                        if (v != null) {
                            return v;
                        }
                    }
                    return null;
                }
                case "tostring":
                case "str": {
                    Object v = args.get(0).eval(c);
                    return v == null ? null : v.toString();
                }
                default:
                    throw new IllegalArgumentException("Unsupported function " + name + " in '" + text + "'");
            }
        }

        private Object aggregate(Ctx c) {
            List<Object[]> rows = c.group != null ? c.group : java.util.Collections.singletonList(c.row);
            Object[] saved = c.row;
            Object acc = null;
            long count = 0;
            java.util.Set<Object> seen = distinct ? new java.util.HashSet<>() : null;
            for (Object[] r : rows) {
                c.row = r;
                Object v = args.get(0).eval(c);
                if (v == null) {
                    continue;
                }
                if (seen != null && !seen.add(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros() : v)) {
                    continue;
                }
                count++;
                switch (name) {
                    case "sum":
                    case "avg":
                        acc = acc == null ? v : add(acc, v);
                        break;
                    case "max":
                        acc = acc == null || compare(v, acc) > 0 ? v : acc;
                        break;
                    case "min":
                        acc = acc == null || compare(v, acc) < 0 ? v : acc;
                        break;
                    default:
                        break;
                }
            }
            c.row = saved;
            if ("count".equals(name)) {
                return count;
            }
            if ("avg".equals(name)) {
                return acc == null ? null : dec(acc).divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
            }
            return acc;
        }

        static Object add(Object a, Object b) {
            if (a instanceof BigDecimal || b instanceof BigDecimal || !(a instanceof Number) || !(b instanceof Number)
                    || a instanceof Double || b instanceof Double) {
                return dec(a).add(dec(b));
            }
            if (a instanceof Integer && b instanceof Integer) {
                long v = (long) (Integer) a + (Integer) b;
                return v >= Integer.MIN_VALUE && v <= Integer.MAX_VALUE ? (Object) (int) v : (Object) v;
            }
            return ((Number) a).longValue() + ((Number) b).longValue();
        }

        DataType type(Names n) {
            switch (name) {
                case "concat":
                case "tostring":
                case "str":
                    return DataType.StringType;
                case "count":
                    return DataType.LongType;
                case "avg":
                case "round":
                    return DataType.BigDecimalType;
                default:
                    if (name.equals("prerowvalue")) {
                        int i = n.indexOf((String) ((Lit) args.get(0)).value);
                        return i < 0 ? DataType.BigDecimalType : n.typeAt(i);
                    }
                    return args.isEmpty() ? ANY : args.get(0).type(n);
            }
        }
    }
}
