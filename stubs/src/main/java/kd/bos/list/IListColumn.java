// Stand-in for the platform class kd.bos.list.IListColumn (skeleton; members as the code uses them).
package kd.bos.list;

public interface IListColumn {
    default void setFixed(boolean p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
