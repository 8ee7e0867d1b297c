// Stand-in for the platform's value conversions: how the data layer turns stored and assigned values into field types.
package kd.bos.stub;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

/**
 * Converts values between field types, JDBC results and SQL parameters. convert picks toLong,
 * toBigDecimal, toBoolean, toStr or toDate by the field type name, and turns a blank string into 0
 * for long and int fields. isEmptyId counts null, numeric zero, blank and "0" as no id.
 * normalizeId turns numbers, numeric strings and referenced objects into Long, and keeps any other
 * string trimmed. fromJdbc gives dates as java.util.Date, a Clob as String, and Short or Byte as
 * Integer. toSql sends dates as Timestamp, enums by name and objects by primary key.
 */
public final class Values {
    private Values() {
    }

    public static Object defaultOf(String fieldType) {
        if (fieldType == null) {
            return null;
        }
        switch (fieldType) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            case "text":
            case "combo":
            case "localetext":
                return "";
            default:
                return null;
        }
    }

    public static Object convert(Object v, String fieldType) {
        if (v == null || fieldType == null) {
            return v;
        }
        switch (fieldType) {
            case "long":
                return v instanceof String && ((String) v).trim().isEmpty() ? 0L : toLong(v);
            case "int":
                return v instanceof String && ((String) v).trim().isEmpty() ? 0 : (int) toLong(v).longValue();
            case "decimal":
                return toBigDecimal(v, null);
            case "boolean":
                return toBoolean(v);
            case "text":
            case "combo":
            case "localetext":
                return toStr(v);
            case "date":
                return toDate(v);
            default:
                return v;
        }
    }

    public static Long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Character) {
            return Long.parseLong(v.toString());
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return 0L;
        }
        if (s.contains(".")) {
            return new BigDecimal(s).longValue();
        }
        return Long.parseLong(s);
    }

    public static BigDecimal toBigDecimal(Object v, BigDecimal ifNull) {
        if (v == null) {
            return ifNull;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? ifNull : new BigDecimal(s);
    }

    public static Boolean toBoolean(Object v) {
        if (v == null) {
            return Boolean.FALSE;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String toStr(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public static Date toDate(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Timestamp) {
            return new Date(((Timestamp) v).getTime());
        }
        if (v instanceof java.sql.Date) {
            return new Date(((java.sql.Date) v).getTime());
        }
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof java.time.LocalDateTime) {
            return Timestamp.valueOf((java.time.LocalDateTime) v);
        }
        if (v instanceof java.time.LocalDate) {
            return java.sql.Date.valueOf((java.time.LocalDate) v);
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        if (s.length() == 10) {
            return new Date(java.sql.Date.valueOf(s).getTime());
        }
        return new Date(Timestamp.valueOf(s.replace('T', ' ')).getTime());
    }

    public static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        String s = id.toString().trim();
        return s.isEmpty() || "0".equals(s);
    }

    /** A reference id as stored: a Long when numeric, else the string. */
    public static Object normalizeId(Object id) {
        if (id instanceof Long) {
            return id;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue();
        }
        if (id instanceof DynamicObject) {
            return normalizeId(((DynamicObject) id).getPkValue());
        }
        String s = id.toString().trim();
        try {
            return s.isEmpty() ? 0L : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    /** A value read through JDBC, as the data layer hands it out. */
    public static Object fromJdbc(Object v) {
        if (v instanceof Timestamp || v instanceof java.sql.Date) {
            return toDate(v);
        }
        if (v instanceof java.time.temporal.TemporalAccessor) {
            return toDate(v);
        }
        if (v instanceof java.sql.Clob) {
            try {
                java.sql.Clob c = (java.sql.Clob) v;
                return c.getSubString(1, (int) c.length());
            } catch (java.sql.SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        if (v instanceof Short || v instanceof Byte) {
            return ((Number) v).intValue();
        }
        return v;
    }

    /** A value bound as a SQL parameter. */
    public static Object toSql(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Character || v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Date && !(v instanceof Timestamp)) {
            return new Timestamp(((Date) v).getTime());
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof kd.bos.db.SqlParameter) {
            return toSql(((kd.bos.db.SqlParameter) v).getValue());
        }
        return v;
    }
}
