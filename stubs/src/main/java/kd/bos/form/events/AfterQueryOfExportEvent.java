// Stand-in for the platform class kd.bos.form.events.AfterQueryOfExportEvent: the records a list export is about to write (the plug-ins may replace them).
package kd.bos.form.events;

public class AfterQueryOfExportEvent extends java.util.EventObject {
    private kd.bos.dataentity.entity.DynamicObject[] queryValues;
    public AfterQueryOfExportEvent(Object source) { super(source); }
    public kd.bos.dataentity.entity.DynamicObject[] getQueryValues() {
        return queryValues;
    }
    public void setQueryValues(kd.bos.dataentity.entity.DynamicObject[] p0) {
        this.queryValues = p0;
    }
}
