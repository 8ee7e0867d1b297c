// Stand-in for the platform class kd.bos.bill.BillOperationStatus (skeleton; members as the code uses them).
package kd.bos.bill;

public class BillOperationStatus {
    public static final kd.bos.bill.BillOperationStatus ADDNEW = new kd.bos.bill.BillOperationStatus("ADDNEW");
    public static final kd.bos.bill.BillOperationStatus VIEW = new kd.bos.bill.BillOperationStatus("VIEW");
    private final String name;
    protected BillOperationStatus(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public Integer getValue() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
