// Stand-in for the platform class kd.bos.entity.report.FilterItemInfo (skeleton; members as the code uses them).
package kd.bos.entity.report;

public class FilterItemInfo {
    public FilterItemInfo() { }
    public Object getValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
