// Stand-in for the platform class kd.bos.bill.BillOperationStatus: the status a bill page opens in.
package kd.bos.bill;

public class BillOperationStatus {
    public static final kd.bos.bill.BillOperationStatus ADDNEW = new kd.bos.bill.BillOperationStatus("ADDNEW");
    public static final kd.bos.bill.BillOperationStatus VIEW = new kd.bos.bill.BillOperationStatus("VIEW");
    private final String name;
    protected BillOperationStatus(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public Integer getValue() {
        return "ADDNEW".equals(name) ? 0 : "EDIT".equals(name) ? 1 : 2;
    }
}
