// Stand-in for the platform class kd.bos.entity.property.DateTimeProp (skeleton; members as the code uses them).
package kd.bos.entity.property;

public class DateTimeProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public DateTimeProp() { }
    public String getName() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
    public int getTimeZoneTransType() {
        throw new UnsupportedOperationException("Platform stand-in: the data layer (entities, queries, DataSet, the code's own SQL)");
    }
}
