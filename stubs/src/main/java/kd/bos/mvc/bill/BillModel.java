// Stand-in for the platform class kd.bos.mvc.bill.BillModel (skeleton; members as the code uses them).
package kd.bos.mvc.bill;

public class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {
    public BillModel() { }
    public void load(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public void setPKValue(Object p0) {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
