// Stand-in for the platform's kd.bos.algox.GroupReduceFunction: a function over the rows of one group; sourceRowMeta describes its input.
package kd.bos.algox;

public abstract class GroupReduceFunction implements java.io.Serializable {
    protected kd.bos.algo.RowMeta sourceRowMeta;

    public GroupReduceFunction() { }

    public abstract kd.bos.algo.RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<kd.bos.algox.RowX> rows, kd.bos.algox.Collector collector);

    // Stand-in internal: set by the host before running the function.
    public void setSourceRowMeta(kd.bos.algo.RowMeta meta) {
        this.sourceRowMeta = meta;
    }
}
