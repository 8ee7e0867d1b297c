// Stand-in for the platform's kd.bos.dataentity.entity.DataEntityBase: the base of data objects that have a primary key.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public DataEntityBase() { }

    public abstract Object getPkValue();
}
