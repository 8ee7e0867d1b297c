// Stand-in for the platform class kd.bos.ext.fi.ai.AbstractDapWriteBackImpl: the base of voucher write-backs; the runner's voucher command calls writeBack.
package kd.bos.ext.fi.ai;

public abstract class AbstractDapWriteBackImpl {
    public AbstractDapWriteBackImpl() { }
    protected abstract kd.bos.db.DBRoute getDBRoute();
    protected abstract Object getVchDisableStatus();
    protected abstract Object getVchEnableStatus();
    protected abstract String getVchStatusField();
    public abstract void writeBack(kd.bos.ext.fi.ai.VoucherOperation p0, String p1, java.util.Map<Long, kd.bos.ext.fi.ai.Voucher> p2);
}
