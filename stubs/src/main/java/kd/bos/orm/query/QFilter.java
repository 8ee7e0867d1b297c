// Stand-in for the platform's kd.bos.orm.query.QFilter: a filter condition (property, operator, value) with and/or branches, turned into SQL by kd.bos.stub.Query.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Holds either a property, operator and value triple or an expression with positional params, plus
 * a list of AND/OR branches that and() and or() append in call order and that copy() deep-copies.
 * toString prints the base condition and wraps it in one more pair of parentheses for each branch,
 * giving for instance ((a = 1 AND b = 2) OR c = 'x'). toSerializedString and fromSerializedString
 * round-trip the tree through fastjson, tagging each value with a type. A DynamicObject is stored
 * as its primary key. On reading back, arrays and collections come back as a List, and Double or
 * Float come back as BigDecimal.
 */
public class QFilter implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private String property;
    private String cp;
    private Object value;
    private String expression;
    private Object[] expressionParams;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter() { }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public void __setValue(String value) {
        this.value = value;
    }

    public kd.bos.orm.query.QFilter and(kd.bos.orm.query.QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"AND", other});
        }
        return this;
    }

    public kd.bos.orm.query.QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public kd.bos.orm.query.QFilter copy() {
        QFilter c = new QFilter(property, cp, value);
        c.expression = expression;
        c.expressionParams = expressionParams == null ? null : expressionParams.clone();
        for (Object[] n : nests) {
            c.nests.add(new Object[] {n[0], ((QFilter) n[1]).copy()});
        }
        return c;
    }

    public static kd.bos.orm.query.QFilter fromSerializedString(String s) {
        return fromJson(JSON.parseObject(s));
    }

    public String getCP() {
        return cp;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public static kd.bos.orm.query.QFilter isNotNull(String property) {
        return new QFilter(property, "is not null", null);
    }

    /** An expression filter: property names, operators, literals in single quotes and ? bound in order to params. */
    public static kd.bos.orm.query.QFilter of(String expression, Object... params) {
        QFilter f = new QFilter();
        f.expression = expression;
        f.expressionParams = params == null ? new Object[0] : params;
        return f;
    }

    public static kd.bos.orm.query.QFilter of(String expression, Object param) {
        return of(expression, new Object[] {param});
    }

    public static kd.bos.orm.query.QFilter of(String expression, String p1, String p2, String p3) {
        return of(expression, new Object[] {p1, p2, p3});
    }

    public kd.bos.orm.query.QFilter or(kd.bos.orm.query.QFilter other) {
        if (other != null) {
            nests.add(new Object[] {"OR", other});
        }
        return this;
    }

    public void or(String property, String cp, Object value) {
        or(new QFilter(property, cp, value));
    }

    public kd.bos.orm.query.QFilter[] toArray() {
        return new QFilter[] {this};
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    // Stand-in internal: the and/or branches in call order, each {"AND"|"OR", QFilter}.
    public List<Object[]> getNests() {
        return nests;
    }

    // Stand-in internal: the expression of a filter made by of(...), else null.
    public String getExpression() {
        return expression;
    }

    // Stand-in internal.
    public Object[] getExpressionParams() {
        return expressionParams;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (expression != null) {
            sb.append(expression);
        } else {
            sb.append(property).append(' ').append(cp).append(' ').append(valueText(value));
        }
        for (Object[] n : nests) {
            sb.insert(0, '(').append(' ').append(n[0]).append(' ').append(n[1]).append(')');
        }
        return sb.toString();
    }

    private static String valueText(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Collection || v instanceof Object[]) {
            List<String> parts = new ArrayList<>();
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            for (Object o : c) {
                parts.add(valueText(o));
            }
            return "(" + String.join(",", parts) + ")";
        }
        if (v.getClass().isArray()) {
            List<String> parts = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                parts.add(valueText(java.lang.reflect.Array.get(v, i)));
            }
            return "(" + String.join(",", parts) + ")";
        }
        if (v instanceof String || v instanceof Character) {
            return "'" + v + "'";
        }
        return String.valueOf(v);
    }

    private JSONObject toJson() {
        JSONObject o = new JSONObject();
        if (expression != null) {
            o.put("expr", expression);
            JSONArray ps = new JSONArray();
            for (Object p : expressionParams) {
                ps.add(encode(p));
            }
            o.put("params", ps);
        } else {
            o.put("p", property);
            o.put("cp", cp);
            o.put("v", encode(value));
        }
        JSONArray ns = new JSONArray();
        for (Object[] n : nests) {
            JSONObject j = new JSONObject();
            j.put("op", n[0]);
            j.put("f", ((QFilter) n[1]).toJson());
            ns.add(j);
        }
        o.put("nests", ns);
        return o;
    }

    private static QFilter fromJson(JSONObject o) {
        QFilter f;
        if (o.containsKey("expr")) {
            JSONArray ps = o.getJSONArray("params");
            Object[] params = new Object[ps.size()];
            for (int i = 0; i < params.length; i++) {
                params[i] = decode(ps.getJSONObject(i));
            }
            f = of(o.getString("expr"), params);
        } else {
            f = new QFilter(o.getString("p"), o.getString("cp"), decode(o.getJSONObject("v")));
        }
        JSONArray ns = o.getJSONArray("nests");
        if (ns != null) {
            for (int i = 0; i < ns.size(); i++) {
                JSONObject j = ns.getJSONObject(i);
                f.nests.add(new Object[] {j.getString("op"), fromJson(j.getJSONObject("f"))});
            }
        }
        return f;
    }

    private static JSONObject encode(Object v) {
        JSONObject o = new JSONObject();
        if (v == null) {
            o.put("t", "null");
        } else if (v instanceof Long) {
            o.put("t", "long");
            o.put("v", v.toString());
        } else if (v instanceof Integer) {
            o.put("t", "int");
            o.put("v", v.toString());
        } else if (v instanceof BigDecimal || v instanceof Double || v instanceof Float) {
            o.put("t", "dec");
            o.put("v", v.toString());
        } else if (v instanceof Boolean) {
            o.put("t", "bool");
            o.put("v", v.toString());
        } else if (v instanceof Date) {
            o.put("t", "date");
            o.put("v", String.valueOf(((Date) v).getTime()));
        } else if (v instanceof Collection || v instanceof Object[]) {
            Collection<?> c = v instanceof Collection ? (Collection<?>) v : java.util.Arrays.asList((Object[]) v);
            JSONArray a = new JSONArray();
            for (Object e : c) {
                a.add(encode(e));
            }
            o.put("t", "list");
            o.put("v", a);
        } else if (v.getClass().isArray()) {
            JSONArray a = new JSONArray();
            for (int i = 0; i < java.lang.reflect.Array.getLength(v); i++) {
                a.add(encode(java.lang.reflect.Array.get(v, i)));
            }
            o.put("t", "list");
            o.put("v", a);
        } else if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            return encode(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        } else {
            o.put("t", "str");
            o.put("v", v.toString());
        }
        return o;
    }

    private static Object decode(JSONObject o) {
        String t = o.getString("t");
        switch (t) {
            case "null":
                return null;
            case "long":
                return Long.valueOf(o.getString("v"));
            case "int":
                return Integer.valueOf(o.getString("v"));
            case "dec":
                return new BigDecimal(o.getString("v"));
            case "bool":
                return Boolean.valueOf(o.getString("v"));
            case "date":
                return new Date(Long.parseLong(o.getString("v")));
            case "list": {
                JSONArray a = o.getJSONArray("v");
                List<Object> l = new ArrayList<>();
                for (int i = 0; i < a.size(); i++) {
                    l.add(decode(a.getJSONObject(i)));
                }
                return l;
            }
            default:
                return o.getString("v");
        }
    }
}
