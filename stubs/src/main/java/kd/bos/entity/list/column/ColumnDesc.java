// Stand-in for the platform class kd.bos.entity.list.column.ColumnDesc: a list column as its cells are packaged (its field key).
package kd.bos.entity.list.column;

public class ColumnDesc {
    private String key;
    public ColumnDesc() { }
    public String getKey() {
        return key;
    }
}
