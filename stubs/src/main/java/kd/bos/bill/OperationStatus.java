// Stand-in for the platform class kd.bos.bill.OperationStatus: the status a page opens in (new, edit, view).
package kd.bos.bill;

public class OperationStatus {
    public static final kd.bos.bill.OperationStatus ADDNEW = new kd.bos.bill.OperationStatus("ADDNEW");
    public static final kd.bos.bill.OperationStatus EDIT = new kd.bos.bill.OperationStatus("EDIT");
    public static final kd.bos.bill.OperationStatus VIEW = new kd.bos.bill.OperationStatus("VIEW");
    private final String name;
    protected OperationStatus(String name) { this.name = name; }
    public String name() { return name; }
    @Override public String toString() { return name; }
    public int getValue() {
        return "ADDNEW".equals(name) ? 0 : "EDIT".equals(name) ? 1 : 2;
    }
}
