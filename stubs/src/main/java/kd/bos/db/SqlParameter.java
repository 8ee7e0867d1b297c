// Stand-in for the platform's kd.bos.db.SqlParameter: a named, typed SQL parameter value.
package kd.bos.db;

public class SqlParameter {
    private String name;
    private int dbType;
    private Object value;

    public SqlParameter() { }

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    // Stand-in internal: the bound value.
    public Object getValue() {
        return value;
    }
}
