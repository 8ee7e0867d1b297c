// Stand-in for the platform class kd.bos.list.events.BeforeShowBillFormEvent (skeleton; members as the code uses them).
package kd.bos.list.events;

public class BeforeShowBillFormEvent extends java.util.EventObject {
    public BeforeShowBillFormEvent(Object source) { super(source); }
    public kd.bos.bill.BillShowParameter getParameter() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
