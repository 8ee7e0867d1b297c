// Stand-in for the platform class kd.bos.list.LinkQueryPkIdCollection (skeleton; members as the code uses them).
package kd.bos.list;

public class LinkQueryPkIdCollection {
    public LinkQueryPkIdCollection() { }
    public void addLinkQueryPkId(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
