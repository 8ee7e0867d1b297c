// Stand-in for the platform class kd.bos.ext.fi.ai.Voucher (skeleton; members as the code uses them).
package kd.bos.ext.fi.ai;

public class Voucher {
    public Voucher() { }
    public Long getId() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public String getVoucherNo() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
