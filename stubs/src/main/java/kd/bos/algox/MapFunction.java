// Stand-in for the platform's kd.bos.algox.MapFunction: a row-by-row function over a distributed data set; sourceRowMeta describes its input.
package kd.bos.algox;

public abstract class MapFunction implements java.io.Serializable {
    protected kd.bos.algo.RowMeta sourceRowMeta;

    public MapFunction() { }

    public abstract kd.bos.algo.RowMeta getResultRowMeta();

    public abstract kd.bos.algox.RowX map(kd.bos.algox.RowX row);

    // Stand-in internal: set by the host before running the function.
    public void setSourceRowMeta(kd.bos.algo.RowMeta meta) {
        this.sourceRowMeta = meta;
    }
}
