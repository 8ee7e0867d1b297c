// Stand-in for the platform's kd.bos.db.tx.TX: transactions on the current thread's connection (nested handles join the outer one).
package kd.bos.db.tx;

public class TX {
    public static kd.bos.db.tx.TXHandle required() {
        return new TXHandle(true);
    }

    public static kd.bos.db.tx.TXHandle requiresNew() {
        return new TXHandle(true);
    }
}
