// Stand-in for the platform class kd.bos.entity.datamodel.events.PropertyChangedArgs: a field's value changed (property and change set).
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs extends java.util.EventObject {
    private kd.bos.entity.datamodel.events.ChangeData[] changeSet;
    private kd.bos.dataentity.metadata.IDataEntityProperty property;
    public PropertyChangedArgs(Object source) { super(source); }
    public kd.bos.entity.datamodel.events.ChangeData[] getChangeSet() {
        return changeSet;
    }
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return property;
    }
}
