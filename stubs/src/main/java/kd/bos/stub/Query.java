// Stand-in for the platform's ORM query translation: entity + select fields + QFilters + order by become SQL over the metadata's tables (dotted references become joins).
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {
    /** A join added for a path prefix. */
    static final class Join {
        final String key;
        final String sql;
        final boolean toMany;

        Join(String key, String sql, boolean toMany) {
            this.key = key;
            this.sql = sql;
            this.toMany = toMany;
        }
    }

    /** A resolved property path: its SQL column, field type and referenced entity. */
    static final class Col {
        final String sql;
        final String fieldType;
        final String refEntity;
        final List<Join> joins;

        Col(String sql, String fieldType, String refEntity, List<Join> joins) {
            this.sql = sql;
            this.fieldType = fieldType;
            this.refEntity = refEntity;
            this.joins = joins;
        }
    }

    /** One item of a select string. */
    public static final class SelectItem {
        public final String expr;
        public final String name;

        SelectItem(String expr, String name) {
            this.expr = expr;
            this.name = name;
        }
    }

    private static final Pattern ALIAS_AS = Pattern.compile("(?is)^(.+?)\\s+as\\s+([\\w]+)$");
    private static final Pattern ALIAS_BARE = Pattern.compile("(?s)^(\\S+)\\s+([\\w]+)$");
    private static final Pattern NUMBER = Pattern.compile("^-?\\d+(\\.\\d+)?[lL]?$");

    private final MainEntityType main;
    private final String prefix;
    private final Map<String, Join> joins = new LinkedHashMap<>();
    private int counter;

    Query(MainEntityType main, String prefix) {
        if (main.getTableName() == null) {
            throw new IllegalArgumentException("Entity " + main.getName() + " has no table to query");
        }
        Db.ensure(main);
        this.main = main;
        this.prefix = prefix;
    }

    private String root() {
        return prefix + "0";
    }

    Col resolve(String path) {
        String p = path.trim();
        String[] parts = p.split("\\.");
        if (main.getProperty(parts[0]) == null && !(parts[0].endsWith("_id") && main.getProperty(parts[0].substring(0, parts[0].length() - 3)) != null)) {
            String ep = Meta.entryPathOf(main, parts[0]);
            if (ep != null) {
                parts = (ep + p.substring(parts[0].length())).split("\\.");
            }
        }
        DynamicObjectType cur = main;
        String alias = root();
        String key = "";
        List<Join> used = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            boolean last = i == parts.length - 1;
            DynamicProperty prop = (DynamicProperty) cur.getProperty(part);
            if (prop == null && part.endsWith("_id") && last) {
                Object bp = cur.getProperty(part.substring(0, part.length() - 3));
                if (bp instanceof BasedataProp) {
                    return new Col(alias + "." + ((BasedataProp) bp).getAlias(), "long", ((BasedataProp) bp).getBaseEntityId(), used);
                }
            }
            if (prop == null) {
                throw new IllegalArgumentException("Entity " + main.getName() + ": property '" + part + "' of '" + path + "' does not exist");
            }
            String pk = cur.getPrimaryKey() == null ? "fid" : cur.getPrimaryKey().getAlias();
            key = key.isEmpty() ? part : key + "." + part;
            if (prop.isPrimaryKey()) {
                requireLast(last, path);
                return new Col(alias + "." + prop.getAlias(), "long", null, used);
            }
            if (prop instanceof BasedataProp) {
                BasedataProp bp = (BasedataProp) prop;
                String fk = alias + "." + bp.getAlias();
                if (last || (i == parts.length - 2 && "id".equals(parts[i + 1]))) {
                    return new Col(fk, "long", bp.getBaseEntityId(), used);
                }
                MainEntityType ref = bp.getComplexType();
                if (ref == null || ref.getTableName() == null) {
                    throw new IllegalArgumentException("Entity " + main.getName() + ": reference '" + key + "' has no stored entity");
                }
                Db.ensure(ref);
                Join j = join(key, ja -> "LEFT JOIN " + ref.getTableName() + " " + ja + " ON " + ja + ".fid = " + fk, false);
                used.add(j);
                cur = ref;
                alias = aliasOf(j);
            } else if (prop instanceof EntryProp) {
                EntityType et = (EntityType) ((EntryProp) prop).getDynamicCollectionItemPropertyType();
                String parentRef = alias + "." + pk;
                Join j = join(key, ja -> "LEFT JOIN " + et.getTableName() + " " + ja + " ON " + ja + "." + et.getParentColumn() + " = " + parentRef, true);
                used.add(j);
                cur = et;
                alias = aliasOf(j);
                if (last) {
                    return new Col(alias + "." + et.getPrimaryKey().getAlias(), "long", null, used);
                }
            } else if (prop instanceof MulBasedataProp) {
                MulBasedataProp mp = (MulBasedataProp) prop;
                DynamicObjectType it = mp.getItemType();
                String parentRef = alias + "." + pk;
                Join j = join(key, ja -> "LEFT JOIN " + it.getTableName() + " " + ja + " ON " + ja + ".fid = " + parentRef, true);
                used.add(j);
                cur = it;
                alias = aliasOf(j);
                if (last) {
                    return new Col(alias + ".fbasedataid", "long", mp.getBaseEntityId(), used);
                }
            } else {
                requireLast(last, path);
                return new Col(alias + "." + prop.getAlias(), prop.getFieldType(), null, used);
            }
        }
        throw new IllegalArgumentException("Cannot resolve '" + path + "'");
    }

    private static void requireLast(boolean last, String path) {
        if (!last) {
            throw new IllegalArgumentException("'" + path + "' walks through a plain field");
        }
    }

    private final Map<Join, String> aliases = new java.util.IdentityHashMap<>();

    private String aliasOf(Join j) {
        return aliases.get(j);
    }

    private Join join(String key, java.util.function.Function<String, String> sql, boolean toMany) {
        Join j = joins.get(key);
        if (j == null) {
            String ja = prefix + (++counter);
            j = new Join(key, sql.apply(ja), toMany);
            aliases.put(j, ja);
            joins.put(key, j);
        }
        return j;
    }

    private boolean hasToManyOutside(java.util.Set<String> allowed) {
        for (Join j : joins.values()) {
            if (j.toMany && !allowed.contains(j.key)) {
                return true;
            }
        }
        return false;
    }

    private java.util.Set<String> toManyKeys() {
        java.util.Set<String> s = new java.util.HashSet<>();
        for (Join j : joins.values()) {
            if (j.toMany) {
                s.add(j.key);
            }
        }
        return s;
    }

    private String from() {
        StringBuilder sb = new StringBuilder(" FROM ").append(main.getTableName()).append(' ').append(root());
        for (Join j : joins.values()) {
            sb.append(' ').append(j.sql);
        }
        return sb.toString();
    }

    // ---------------------------------------------------------------- select strings

    public static List<SelectItem> parseSelect(String fields) {
        List<SelectItem> items = new ArrayList<>();
        if (fields == null) {
            return items;
        }
        for (String raw : splitTop(fields)) {
            String item = raw.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher m = ALIAS_AS.matcher(item);
            if (m.matches()) {
                items.add(new SelectItem(m.group(1).trim(), m.group(2)));
                continue;
            }
            m = ALIAS_BARE.matcher(item);
            if (m.matches()) {
                items.add(new SelectItem(m.group(1).trim(), m.group(2)));
                continue;
            }
            items.add(new SelectItem(item, item));
        }
        return items;
    }

    /** Splits on commas outside parentheses and quotes. */
    public static List<String> splitTop(String s) {
        List<String> out = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'') {
                quote = !quote;
            } else if (!quote && c == '(') {
                depth++;
            } else if (!quote && c == ')') {
                depth--;
            } else if (!quote && depth == 0 && c == ',') {
                out.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(c);
        }
        out.add(cur.toString());
        return out;
    }

    // ---------------------------------------------------------------- filters

    private String filterSql(QFilter f, List<Object> params) {
        String sql = f.getExpression() != null ? exprSql(f.getExpression(), f.getExpressionParams(), params) : leafSql(f, params);
        for (Object[] n : f.getNests()) {
            String other = filterSql((QFilter) n[1], params);
            sql = "(" + sql + " " + n[0] + " " + other + ")";
        }
        return sql;
    }

    private String leafSql(QFilter f, List<Object> params) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        String cp = f.getCP() == null ? "=" : f.getCP().trim().toLowerCase().replaceAll("\\s+", " ");
        Object value = f.getValue();
        if ("ftlike".equals(cp)) {
            List<String> props = new ArrayList<>();
            if (NUMBER.matcher(prop).matches()) {
                for (String k : new String[] {"number", "name", "billno"}) {
                    if (main.getProperty(k) != null) {
                        props.add(k);
                    }
                }
            } else {
                for (String p : prop.split(",")) {
                    props.add(p.trim());
                }
            }
            if (props.isEmpty() || value == null || value.toString().isEmpty()) {
                return "1=1";
            }
            List<String> ors = new ArrayList<>();
            for (String p : props) {
                ors.add("CAST(" + resolve(p).sql + " AS VARCHAR) LIKE ?");
                params.add("%" + value + "%");
            }
            return "(" + String.join(" OR ", ors) + ")";
        }
        String left;
        String fieldType;
        if (NUMBER.matcher(prop).matches()) {
            left = prop.replaceAll("[lL]$", "");
            fieldType = "long";
        } else {
            Col c = resolve(prop);
            left = c.sql;
            fieldType = c.fieldType;
        }
        switch (cp) {
            case "is null":
                return left + " IS NULL";
            case "is not null":
                return left + " IS NOT NULL";
            case "=":
            case "==":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=": {
                boolean neg = "!=".equals(cp) || "<>".equals(cp);
                if (value == null) {
                    return left + (neg ? " IS NOT NULL" : " IS NULL");
                }
                String op = neg ? "<>" : "==".equals(cp) ? "=" : cp;
                return compare(left, fieldType, op, value, params);
            }
            case "in":
            case "not in": {
                List<Object> vals = listOf(value);
                if (vals.isEmpty()) {
                    return "in".equals(cp) ? "1=0" : "1=1";
                }
                boolean text = needsText(fieldType, vals);
                StringBuilder sb = new StringBuilder(text ? "CAST(" + left + " AS VARCHAR)" : left).append("in".equals(cp) ? " IN (" : " NOT IN (");
                for (int i = 0; i < vals.size(); i++) {
                    sb.append(i == 0 ? "?" : ",?");
                    params.add(text ? Values.toStr(Values.toSql(vals.get(i))) : coerce(vals.get(i), fieldType));
                }
                return sb.append(')').toString();
            }
            case "like":
            case "not like":
                params.add(value == null ? null : Values.toStr(value));
                return "CAST(" + left + " AS VARCHAR)" + ("like".equals(cp) ? " LIKE ?" : " NOT LIKE ?");
            default:
                throw new IllegalArgumentException("Unsupported filter operator '" + f.getCP() + "'");
        }
    }

    private String compare(String left, String fieldType, String op, Object value, List<Object> params) {
        if (needsText(fieldType, java.util.Collections.singletonList(value))) {
            params.add(Values.toStr(Values.toSql(value)));
            return "CAST(" + left + " AS VARCHAR) " + op + " ?";
        }
        params.add(coerce(value, fieldType));
        return left + " " + op + " ?";
    }

    private static boolean isNumericType(String ft) {
        return "long".equals(ft) || "int".equals(ft) || "decimal".equals(ft);
    }

    /** A numeric column compared with a value that is not a number: compared as text. */
    private static boolean needsText(String fieldType, List<Object> vals) {
        if (!isNumericType(fieldType)) {
            return false;
        }
        for (Object v : vals) {
            Object s = Values.toSql(v);
            if (s instanceof String) {
                try {
                    new BigDecimal(((String) s).trim());
                } catch (NumberFormatException e) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object coerce(Object v, String fieldType) {
        Object s = Values.toSql(v);
        if (s == null || fieldType == null) {
            return s;
        }
        switch (fieldType) {
            case "long":
            case "int":
                if (s instanceof String || s instanceof Boolean) {
                    String t = s instanceof Boolean ? ((Boolean) s ? "1" : "0") : ((String) s).trim();
                    return t.contains(".") ? new BigDecimal(t) : Long.valueOf(t);
                }
                return s;
            case "decimal":
                return Values.toBigDecimal(s, null);
            case "boolean":
                return Values.toBoolean(s);
            case "text":
            case "combo":
            case "localetext":
                return s instanceof Boolean ? ((Boolean) s ? "1" : "0") : Values.toStr(s);
            default:
                return s;
        }
    }

    static List<Object> listOf(Object value) {
        List<Object> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        if (value instanceof DynamicObjectCollection) {
            for (DynamicObject o : (DynamicObjectCollection) value) {
                out.add(o.getPkValue());
            }
        } else if (value instanceof Collection) {
            out.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            out.addAll(java.util.Arrays.asList((Object[]) value));
        } else if (value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                out.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            out.add(value);
        }
        return out;
    }

    private static final java.util.Set<String> KEYWORDS = new java.util.HashSet<>(java.util.Arrays.asList(
            "and", "or", "not", "is", "null", "in", "like", "between", "true", "false", "case", "when", "then", "else", "end"));

    /** An expression filter: names become columns, ? become parameters, the rest stays. */
    private String exprSql(String expr, Object[] args, List<Object> params) {
        StringBuilder sb = new StringBuilder();
        int argIndex = 0;
        int i = 0;
        while (i < expr.length()) {
            char c = expr.charAt(i);
            if (c == '\'') {
                int j = expr.indexOf('\'', i + 1);
                while (j > 0 && j + 1 < expr.length() && expr.charAt(j + 1) == '\'') {
                    j = expr.indexOf('\'', j + 2);
                }
                if (j < 0) {
                    j = expr.length() - 1;
                }
                sb.append(expr, i, j + 1);
                i = j + 1;
            } else if (c == '?') {
                Object a = args != null && argIndex < args.length ? args[argIndex] : null;
                argIndex++;
                List<Object> l = a instanceof Collection || (a != null && a.getClass().isArray()) ? listOf(a) : null;
                if (l != null) {
                    StringBuilder in = new StringBuilder();
                    for (Object o : l) {
                        in.append(in.length() == 0 ? "?" : ",?");
                        params.add(Values.toSql(o));
                    }
                    sb.append(in.length() == 0 ? "NULL" : in.toString());
                } else {
                    params.add(Values.toSql(a));
                    sb.append('?');
                }
                i++;
            } else if (Character.isLetter(c) || c == '_') {
                int j = i;
                while (j < expr.length() && (Character.isLetterOrDigit(expr.charAt(j)) || expr.charAt(j) == '_' || expr.charAt(j) == '.')) {
                    j++;
                }
                String word = expr.substring(i, j);
                sb.append(KEYWORDS.contains(word.toLowerCase()) ? word : resolve(word).sql);
                i = j;
            } else if (c == '!' && i + 1 < expr.length() && expr.charAt(i + 1) == '=') {
                sb.append("<>");
                i += 2;
            } else {
                sb.append(c);
                i++;
            }
        }
        return "(" + sb + ")";
    }

    // ---------------------------------------------------------------- statements

    /** Adds the filters to a WHERE list: on the rows themselves, or on the header id when they need entries the rows don't have. */
    private void where(QFilter[] filters, List<String> conds, List<Object> params, int[] sub) {
        if (filters == null) {
            return;
        }
        for (QFilter f : filters) {
            if (f == null) {
                continue;
            }
            Query probe = new Query(main, "p");
            probe.filterSql(f, new ArrayList<>());
            if (!probe.hasToManyOutside(toManyKeys())) {
                conds.add(filterSql(f, params));
            } else {
                Query s = new Query(main, "s" + (++sub[0]) + "_");
                List<Object> sp = new ArrayList<>();
                String c = s.filterSql(f, sp);
                conds.add(root() + ".fid IN (SELECT " + s.root() + ".fid" + s.from() + " WHERE " + c + ")");
                params.addAll(sp);
            }
        }
    }

    private List<String> orderSql(String orderBy) {
        List<String> out = new ArrayList<>();
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return out;
        }
        for (String part : splitTop(orderBy)) {
            String t = part.trim();
            if (t.isEmpty()) {
                continue;
            }
            String[] w = t.split("\\s+");
            String dir = w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? " DESC" : "";
            out.add(resolve(w[0]).sql + dir);
        }
        return out;
    }

    /** Result of a row query: the output names, the SQL types, the referenced entities of id columns and the rows. */
    public static final class Rows {
        public final String[] names;
        public final String[] refEntities;
        public final Db.Result result;

        Rows(String[] names, String[] refEntities, Db.Result result) {
            this.names = names;
            this.refEntities = refEntities;
            this.result = result;
        }
    }

    /** Runs a row query (one row per entry row when entry fields are selected). */
    public static Rows rows(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Meta.type(entity);
        Query q = new Query(t, "a");
        List<SelectItem> items = parseSelect(selectFields);
        if (items.isEmpty()) {
            items.add(new SelectItem("id", "id"));
        }
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        String[] names = new String[items.size()];
        String[] refs = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            SelectItem it = items.get(i);
            names[i] = it.name;
            String e = it.expr;
            if (NUMBER.matcher(e).matches()) {
                String num = e.replaceAll("[lL]$", "");
                cols.add((num.contains(".") ? "CAST(" + num + " AS DECIMAL(38,10))" : "CAST(" + num + " AS BIGINT)") + " AS c" + i);
            } else if (e.startsWith("'")) {
                cols.add("CAST(? AS VARCHAR) AS c" + i);
                params.add(e.substring(1, e.length() - 1).replace("''", "'"));
            } else if ("null".equalsIgnoreCase(e)) {
                cols.add("NULL AS c" + i);
            } else if (!e.matches("[\\w.]+")) {
                cols.add(q.exprSql(e, null, params) + " AS c" + i);
            } else {
                Col c = q.resolve(e);
                refs[i] = c.refEntity;
                cols.add(c.sql + " AS c" + i);
            }
        }
        List<String> order = q.orderSql(orderBy);
        List<String> conds = new ArrayList<>();
        q.where(filters, conds, params, new int[1]);
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", cols)).append(q.from());
        if (!conds.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conds));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return new Rows(names, refs, Db.query(sql.toString(), params.toArray()));
    }

    /** The ids of the header rows that pass the filters, in order. */
    public static List<Object> ids(String entity, QFilter[] filters, String orderBy, int top) {
        MainEntityType t = Meta.type(entity);
        Query q = new Query(t, "a");
        List<String> order = q.orderSql(orderBy);
        List<Object> params = new ArrayList<>();
        List<String> conds = new ArrayList<>();
        q.where(filters, conds, params, new int[1]);
        StringBuilder sql = new StringBuilder("SELECT ").append(q.root()).append(".fid");
        for (int i = 0; i < order.size(); i++) {
            sql.append(", ").append(order.get(i).replace(" DESC", "")).append(" AS o").append(i);
        }
        sql.append(q.from());
        if (!conds.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conds));
        }
        if (!order.isEmpty()) {
            sql.append(" ORDER BY ").append(String.join(", ", order));
        } else {
            sql.append(" ORDER BY ").append(q.root()).append(".fid");
        }
        List<Object> out = new ArrayList<>();
        java.util.Set<Object> seen = new java.util.HashSet<>();
        for (Object[] r : Db.query(sql.toString(), params.toArray()).rows) {
            if (seen.add(r[0])) {
                out.add(r[0]);
                if (top > 0 && out.size() >= top) {
                    break;
                }
            }
        }
        return out;
    }

    /** Query rows as DynamicObjects with properties named by the select names. */
    public static DynamicObjectCollection collection(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        Rows r = rows(entity, selectFields, filters, orderBy, top);
        DynamicObjectType rt = new DynamicObjectType(entity);
        for (int i = 0; i < r.names.length; i++) {
            rt.addProperty(r.refEntities[i] != null ? new QueryRefProp(r.names[i], r.refEntities[i]) : new DynamicProperty(r.names[i], null, "query"));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rt, null);
        for (Object[] row : r.result.rows) {
            DynamicObject o = new DynamicObject(rt);
            for (int i = 0; i < r.names.length; i++) {
                o.set(r.names[i], row[i]);
            }
            out.add(o);
        }
        return out;
    }
}
