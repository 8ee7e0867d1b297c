// Stand-in for the platform's kd.bos.db.tx.TXHandle: an open transaction level; closing commits it unless marked for rollback.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean open;

    public TXHandle() { }

    TXHandle(boolean begin) {
        if (begin) {
            kd.bos.stub.Db.begin();
            open = true;
        }
    }

    public void close() {
        if (open) {
            open = false;
            kd.bos.stub.Db.end();
        }
    }

    public void markRollback() {
        kd.bos.stub.Db.markRollback();
    }
}
