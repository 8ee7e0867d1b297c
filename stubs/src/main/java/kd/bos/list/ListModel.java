// Stand-in for the platform class kd.bos.list.ListModel (skeleton; members as the code uses them).
package kd.bos.list;

public class ListModel {
    public ListModel() { }
    public kd.bos.entity.EntityType getDataEntityType() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
