// Stand-in for the platform class kd.bos.entity.BillEntityType (skeleton; members as the code uses them).
package kd.bos.entity;

public class BillEntityType extends kd.bos.entity.MainEntityType {
    public BillEntityType() { }
}
