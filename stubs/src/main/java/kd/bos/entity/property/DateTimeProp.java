// Stand-in for the platform's kd.bos.entity.property.DateTimeProp: a date field.
package kd.bos.entity.property;

public class DateTimeProp extends kd.bos.dataentity.metadata.dynamicobject.DynamicProperty {
    public DateTimeProp() { }

    // Stand-in internal.
    public DateTimeProp(String name, String alias) {
        super(name, alias, "date");
    }

    public String getName() {
        return super.getName();
    }

    // Dates are kept as given, with no time-zone conversion (0).
    public int getTimeZoneTransType() {
        return 0;
    }
}
