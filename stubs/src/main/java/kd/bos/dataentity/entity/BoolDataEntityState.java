// Stand-in for the platform's kd.bos.dataentity.entity.BoolDataEntityState: assigned-property flags kept in a bit set.
package kd.bos.dataentity.entity;

public class BoolDataEntityState extends DataEntityState {
    public BoolDataEntityState() { }

    public BoolDataEntityState(kd.bos.dataentity.metadata.DataEntityPropertyCollection properties, java.util.BitSet dirty) {
        super(properties, dirty);
    }
}
