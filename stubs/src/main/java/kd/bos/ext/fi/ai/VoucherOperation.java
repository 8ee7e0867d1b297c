// Stand-in for the platform class kd.bos.ext.fi.ai.VoucherOperation: the members the code uses.
package kd.bos.ext.fi.ai;

/**
 * Four named operation constants; with no equals defined, each compares only by identity.
 */
public class VoucherOperation {
    public static final kd.bos.ext.fi.ai.VoucherOperation AdjustBillno = new kd.bos.ext.fi.ai.VoucherOperation("AdjustBillno");
    public static final kd.bos.ext.fi.ai.VoucherOperation Create = new kd.bos.ext.fi.ai.VoucherOperation("Create");
    public static final kd.bos.ext.fi.ai.VoucherOperation Delete = new kd.bos.ext.fi.ai.VoucherOperation("Delete");
    public static final kd.bos.ext.fi.ai.VoucherOperation Submit = new kd.bos.ext.fi.ai.VoucherOperation("Submit");
    private final String name;
    protected VoucherOperation(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
}
