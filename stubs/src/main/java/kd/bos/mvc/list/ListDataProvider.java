// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider (skeleton; members as the code uses them).
package kd.bos.mvc.list;

public class ListDataProvider {
    public ListDataProvider() { }
    public kd.bos.dataentity.entity.DynamicObjectCollection getData(int p0, int p1) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
