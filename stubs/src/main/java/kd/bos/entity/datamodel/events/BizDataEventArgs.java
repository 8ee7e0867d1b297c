// Stand-in for the platform class kd.bos.entity.datamodel.events.BizDataEventArgs: lets a plug-in supply the new data object.
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs extends java.util.EventObject {
    private kd.bos.dataentity.entity.DynamicObject dataEntity;
    public BizDataEventArgs(Object source) { super(source); }
    public void setDataEntity(kd.bos.dataentity.entity.DynamicObject p0) {
        this.dataEntity = p0;
    }
}
