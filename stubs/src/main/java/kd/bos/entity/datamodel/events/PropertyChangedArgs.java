// Stand-in for the platform class kd.bos.entity.datamodel.events.PropertyChangedArgs (skeleton; members as the code uses them).
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs extends java.util.EventObject {
    public PropertyChangedArgs(Object source) { super(source); }
    public kd.bos.entity.datamodel.events.ChangeData[] getChangeSet() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        throw new UnsupportedOperationException("Platform stand-in: forms, lists, reports, operations, tasks, and the whole runner");
    }
}
