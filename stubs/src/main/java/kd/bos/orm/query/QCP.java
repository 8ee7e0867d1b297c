// Stand-in for the platform class kd.bos.orm.query.QCP (filter operators).
package kd.bos.orm.query;

/**
 * Operator texts for QFilter; large_equals and large_than_or_equals are both ">=".
 */
public class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String large_equals = ">=";
    public static final String large_than = ">";
    public static final String large_than_or_equals = ">=";
    public static final String less_equals = "<=";
    public static final String less_than = "<";
    public static final String like = "like";
    public static final String not_equals = "!=";
    public static final String not_in = "not in";
    public QCP() { }
}
