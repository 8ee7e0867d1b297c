// Stand-in for the platform's kd.bos.algox.Collector: receives the rows a group-reduce function emits.
package kd.bos.algox;

public class Collector {
    private final java.util.List<RowX> rows = new java.util.ArrayList<>();

    public Collector() { }

    public void collect(kd.bos.algox.RowX row) {
        rows.add(row);
    }

    // Stand-in internal: the rows collected so far.
    public java.util.List<RowX> getRows() {
        return rows;
    }
}
