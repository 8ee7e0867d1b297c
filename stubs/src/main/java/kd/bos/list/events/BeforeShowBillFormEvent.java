// Stand-in for the platform class kd.bos.list.events.BeforeShowBillFormEvent: a bill about to open from a list, with its opening parameters.
package kd.bos.list.events;

public class BeforeShowBillFormEvent extends java.util.EventObject {
    private final kd.bos.bill.BillShowParameter parameter;
    public BeforeShowBillFormEvent(Object source) { this(source, new kd.bos.bill.BillShowParameter()); }

    // Stand-in internal: built by the list page.
    public BeforeShowBillFormEvent(Object source, kd.bos.bill.BillShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }
    public kd.bos.bill.BillShowParameter getParameter() {
        return parameter;
    }
}
