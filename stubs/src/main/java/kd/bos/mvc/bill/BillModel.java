// Stand-in for the platform class kd.bos.mvc.bill.BillModel: the model of a bill page (the runner's host model extends it).
package kd.bos.mvc.bill;

public abstract class BillModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {
    public BillModel() { }
    /** Loads the stored bill with that primary key into the page. */
    public abstract void load(Object p0);
    /** Sets the primary key the next load reads. */
    public abstract void setPKValue(Object p0);
}
