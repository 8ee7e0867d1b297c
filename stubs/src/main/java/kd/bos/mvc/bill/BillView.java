// Stand-in for the platform class kd.bos.mvc.bill.BillView: the members the code uses.
package kd.bos.mvc.bill;

public class BillView {
    public BillView() { }
    public kd.bos.form.FormShowParameter getFormShowParameter() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
