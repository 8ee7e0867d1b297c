// Stand-in for the platform class kd.bos.db.tx.TX (skeleton; members as the code uses them).
package kd.bos.db.tx;

public class TX {
    public static kd.bos.db.tx.TXHandle required() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public static kd.bos.db.tx.TXHandle requiresNew() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
