// Stand-in for the platform class kd.bos.list.LinkQueryPkIdCollection: the primary keys a linked list is limited to.
package kd.bos.list;

public class LinkQueryPkIdCollection {
    private final java.util.List<Object> pkIds = new java.util.ArrayList<>();
    public LinkQueryPkIdCollection() { }
    public void addLinkQueryPkId(Object p0) {
        pkIds.add(p0);
    }
}
