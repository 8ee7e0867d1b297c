// Stand-in for the platform class kd.bos.mvc.list.ListDataProvider: supplies a list's rows; the base class runs the list's query.
package kd.bos.mvc.list;

public class ListDataProvider {
    private java.util.function.BiFunction<Integer, Integer, kd.bos.dataentity.entity.DynamicObjectCollection> query;
    public ListDataProvider() { }
    public kd.bos.dataentity.entity.DynamicObjectCollection getData(int p0, int p1) {
        return query.apply(p0, p1);
    }
}
