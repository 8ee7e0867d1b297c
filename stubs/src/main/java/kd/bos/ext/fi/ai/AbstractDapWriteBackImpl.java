// Stand-in for the platform class kd.bos.ext.fi.ai.AbstractDapWriteBackImpl (skeleton; members as the code uses them).
package kd.bos.ext.fi.ai;

public class AbstractDapWriteBackImpl {
    public AbstractDapWriteBackImpl() { }
    protected kd.bos.db.DBRoute getDBRoute() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    protected Object getVchDisableStatus() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    protected Object getVchEnableStatus() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    protected String getVchStatusField() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void writeBack(kd.bos.ext.fi.ai.VoucherOperation p0, String p1, java.util.Map<Long, kd.bos.ext.fi.ai.Voucher> p2) {
    }
}
