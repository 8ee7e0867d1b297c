// Stand-in for the platform class kd.bos.dataentity.entity.BoolDataEntityState (skeleton; members as the code uses them).
package kd.bos.dataentity.entity;

public class BoolDataEntityState extends DataEntityState {
    public BoolDataEntityState() { }
    public BoolDataEntityState(kd.bos.dataentity.metadata.DataEntityPropertyCollection p0, java.util.BitSet p1) { }
}
