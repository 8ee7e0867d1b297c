// Stand-in for the platform class kd.bos.list.IListColumn: a column of a list (its field key; its string form is the key too).
package kd.bos.list;

public interface IListColumn {
    void setFixed(boolean p0);
    String getListFieldKey();
    void setVisible(int p0);
}
