// Stand-in for the platform's kd.bos.entity.BillEntityType: the type of a bill entity.
package kd.bos.entity;

public class BillEntityType extends kd.bos.entity.MainEntityType {
    public BillEntityType() { }

    // Stand-in internal.
    public BillEntityType(String name) {
        super(name, "bill");
    }
}
