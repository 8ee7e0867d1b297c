// Stand-in for the platform's kd.bos.algo.JoinHint: join options (null right-side numbers become zero).
package kd.bos.algo;

public class JoinHint {
    private boolean nullAsZero;

    public JoinHint() { }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }

    boolean nullAsZero() {
        return nullAsZero;
    }
}
